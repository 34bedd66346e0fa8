/*
 * Robolectric tests of the configuration screen, each starting the app on the loopback Wi-Fi
 * network, opening ConfigScreen from TestScreen's config menu item, and reading its
 * ExpandableListView rows to check them against the shared SSDPTestMgr. Rows with a caret start
 * ValueScreen, whose entry field and OK button the helpers drive; every ValueScreen controller
 * built is kept so teardown can destroy it. The row and screen helpers reach views by fixed child
 * positions, so a change to those layouts means changing the helpers too.
 */
package com.jalleza.ssdptester;

import static com.jalleza.ssdptester.Loopback.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigScreenTest {
    private ActivityController<TestScreen> testScreen;
    private ActivityController<ConfigScreen> configScreen;
    private ExpandableListView list;
    /**
     * Every ValueScreen built by openValueScreen, in opening order; JUnit makes a fresh test
     * instance per test, so the list starts empty each time.
     */
    private final List<ActivityController<ValueScreen>> valueScreens = new ArrayList<>();

    @Before
    public void openConfiguration() {
        // start(true) first waits for the previous test's engine to be destroyed and then for a
        // new one on Wi-Fi, so the config screen always sees a freshly created manager.
        testScreen = start(true);
        shadowOf(testScreen.get()).clickMenuItem(R.id.config);
        Intent intent = shadowOf(testScreen.get()).getNextStartedActivity();
        // ConfigScreen is built from the very Intent TestScreen started, so it gets whatever that
        // Intent carries.
        configScreen = Robolectric.buildActivity(ConfigScreen.class, intent).setup();
        // The ExpandableListView is the first child of the content view; the row helpers below all
        // go through it.
        list = (ExpandableListView) content(configScreen.get()).getChildAt(0);
    }

    @After
    public void closeScreens() {
        // Screens go down in reverse order of opening: value screens, then ConfigScreen, then the
        // TestScreen that start() built, each taken through pause, stop and destroy.
        for (ActivityController<ValueScreen> valueScreen : valueScreens)
            valueScreen.pause().stop().destroy();
        configScreen.pause().stop().destroy();
        testScreen.pause().stop().destroy();
    }

    private static ViewGroup content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    private View row(int group, int child) {
        // The group is expanded before the adapter is asked for one of its children; no view is
        // passed in for reuse.
        list.expandGroup(group);
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    /** The header (0) or the value (1) of a row with a caret. */
    private TextView rowText(int group, int child, int index) {
        return (TextView) ((ViewGroup) ((ViewGroup) row(group, child)).getChildAt(0)).getChildAt(index);
    }

    private Switch rowSwitch(int group, int child) {
        // A switch row keeps its Switch as the first child of the row's second child, where a
        // caret row keeps its texts in the first.
        return (Switch) ((ViewGroup) ((ViewGroup) row(group, child)).getChildAt(1)).getChildAt(0);
    }

    private static boolean bold(TextView view) {
        // A null typeface counts as not bold; the style is tested by its BOLD bit, so bold italic
        // counts as bold as well.
        return view.getTypeface() != null && (view.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    /** Clicks the row and starts the ValueScreen that it asked for. */
    private ActivityController<ValueScreen> openValueScreen(int group, int child) {
        row(group, child).performClick();
        // The click must have started exactly a ValueScreen; the Intent it carries is what tells
        // ValueScreen which value to edit.
        Intent intent = shadowOf(configScreen.get()).getNextStartedActivity();
        assertEquals(ValueScreen.class.getName(), intent.getComponent().getClassName());
        valueScreens.add(Robolectric.buildActivity(ValueScreen.class, intent).setup());
        // The controller just added is the last one in the list.
        return valueScreens.get(valueScreens.size() - 1);
    }

    /** ValueScreen's row of the entry field and the OK button. */
    private static ViewGroup entry(ValueScreen screen) {
        // ValueScreen's root layout has the prompt as child 0, this entry row as child 1 and the
        // stored-values list as child 3.
        return (ViewGroup) ((ViewGroup) content(screen).getChildAt(0)).getChildAt(1);
    }

    private static EditText field(ValueScreen screen) {
        return (EditText) entry(screen).getChildAt(0);
    }

    private static void ok(ValueScreen screen, String text) {
        field(screen).setText(text);
        // Child 1 of the entry row is the OK button; the text is set first so OK acts on it.
        entry(screen).getChildAt(1).performClick();
    }

    @Test
    public void fourGroupsShowTheEnginesValuesAndSwitchStates() {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(4, adapter.getGroupCount());
        // Group headers are checked in this order, one label per group.
        int[] labels = {R.string.packet_data, R.string.reply_send, R.string.reply_filter, R.string.sound_effects};
        for (int group = 0; group < 4; ++group) {
            View header = ((ViewGroup) adapter.getGroupView(group, false, null, list)).getChildAt(0);
            assertEquals(text(labels[group]), ((TextView) header).getText().toString());
        }
        // Turned on before any row is read, so the send-alive switch row built afterwards shows it
        // checked while the other switches keep their default off.
        mgr().setSendAliveOn(true);
        // These are the fresh engine's defaults: its generated service name, type upnp:rootdevice,
        // the localhost description URL, MX 3, max-age 1800 and one search packet.
        assertEquals(mgr().getServiceName(), rowText(0, 0, 1).getText().toString());
        assertEquals("upnp:rootdevice", rowText(0, 1, 1).getText().toString());
        assertEquals("http://localhost/description.xml", rowText(0, 2, 1).getText().toString());
        assertEquals("3", rowText(0, 3, 1).getText().toString());
        assertEquals("1800", rowText(0, 4, 1).getText().toString());
        assertEquals("1", rowText(1, 0, 1).getText().toString());
        assertEquals(mgr().getReplyFilter(), rowText(2, 1, 1).getText().toString());
        assertFalse(rowSwitch(1, 1).isChecked());
        assertTrue(rowSwitch(1, 2).isChecked());
        assertFalse(rowSwitch(1, 3).isChecked());
        assertFalse(rowSwitch(2, 0).isChecked());
        assertFalse(rowSwitch(3, 0).isChecked());
    }

    @Test
    public void switchesChangeTheSettingAtOnceAndTheFilterGatesItsAddressRow() {
        // Each triple is group, child and the SSDPTestMgr value id that getIntValue reads back;
        // all five start at 0.
        int[][] switches = {{1, 1, SSDPTestMgr.E_SVT_REPLY_TO_MSEARCH}, {1, 2, SSDPTestMgr.E_SVT_SEND_ALIVE},
                {1, 3, SSDPTestMgr.E_SVT_SEND_BYEBYE}, {2, 0, SSDPTestMgr.E_SVT_REPLY_FILTER_ON},
                {3, 0, SSDPTestMgr.E_SVT_SOUND_EFFECTS_ON}};
        // Fetched once and checked again after the switches, so the header must change on this
        // same view.
        TextView filterHeader = rowText(2, 1, 0);
        assertFalse(bold(filterHeader));
        row(2, 1).performClick();
        // While the filter is off, clicking its address row starts no activity.
        assertNull(shadowOf(configScreen.get()).getNextStartedActivity());
        for (int[] s : switches) {
            rowSwitch(s[0], s[1]).performClick();
            assertEquals(1, mgr().getIntValue(s[2]));
        }
        assertTrue(bold(filterHeader));
        row(2, 1).performClick();
        // With the filter on, the click sets the value type to 10, the code the caret-row test
        // pairs with the filter address prompt.
        assertEquals(10, mgr().valueType);
        assertNotNull(shadowOf(configScreen.get()).getNextStartedActivity());
        rowSwitch(2, 0).performClick();
        // Switching the filter off again clears it in the manager and takes the bold off the
        // address header.
        assertFalse(mgr().getReplyFilterOn());
        assertFalse(bold(filterHeader));
    }

    @Test
    public void caretRowsOpenValueScreenWithPromptValueAndKeyboard() {
        mgr().setReplyFilterOn(true);
        // Each row: group, child, the manager's value type expected after the click, the prompt
        // string, and the input type the entry field must have.
        Object[][] rows = {{0, 1, 2, R.string.enter_svc_type, InputType.TYPE_CLASS_TEXT},
                {0, 2, 3, R.string.enter_svc_desc_url, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI},
                {0, 3, 4, R.string.enter_max_wait_time, InputType.TYPE_CLASS_NUMBER},
                {0, 4, 5, R.string.enter_max_age, InputType.TYPE_CLASS_NUMBER},
                {1, 0, 11, R.string.enter_nr_of_search_packets, InputType.TYPE_CLASS_NUMBER},
                {2, 1, 10, R.string.enter_filter_ip_addr, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI}};
        for (Object[] r : rows) {
            int group = (Integer) r[0], child = (Integer) r[1];
            ActivityController<ValueScreen> valueScreen = openValueScreen(group, child);
            assertEquals(r[2], mgr().valueType);
            ViewGroup screen = (ViewGroup) content(valueScreen.get()).getChildAt(0);
            assertEquals(text((Integer) r[3]), ((TextView) screen.getChildAt(0)).getText().toString());
            // The field opens holding the row's current value.
            assertEquals(rowText(group, child, 1).getText().toString(), field(valueScreen.get()).getText().toString());
            assertEquals(r[4], field(valueScreen.get()).getInputType());

            // Every group is collapsed and the screen restarted; the group of the row just opened
            // must come back expanded, so ConfigScreen keeps that across a restart.
            for (int g = 0; g < 4; ++g)
                list.collapseGroup(g);
            configScreen.pause().stop().restart().resume();
            assertTrue(list.isGroupExpanded(group));
        }
    }

    @Test
    public void okSavesTheTrimmedValueAndKeepsTheOldOneWhenEmptyOrRefused() {
        // Row (0, 3) is Max Wait Time. "  7 " is saved as "7", the screen finishes, and the value
        // type drops back to 0.
        ActivityController<ValueScreen> valueScreen = openValueScreen(0, 3);
        ok(valueScreen.get(), "  7 ");
        assertTrue(valueScreen.get().isFinishing());
        assertEquals(0, mgr().valueType);
        assertEquals("7", mgr().getMaxWaitTime());
        // A blank entry and a non-numeric one are both refused, and the saved value stays "7".
        for (String text : new String[] {"   ", "abc"}) {
            valueScreen = openValueScreen(0, 3);
            ok(valueScreen.get(), text);
            assertEquals("7", mgr().getMaxWaitTime());
        }
        configScreen.pause().stop().restart().resume();
        // After a restart the row still shows the saved "7".
        assertEquals("7", rowText(0, 3, 1).getText().toString());
    }

    @Test
    public void theStoredValuesFillTheFieldAndCanBeDeletedInEditMode() {
        // Two values are stored, most recent first, so the list holds "200" at position 0 and
        // "100" at position 1.
        mgr().setMaxAge("100");
        mgr().setMaxAge("200");
        ActivityController<ValueScreen> valueScreen = openValueScreen(0, 4);
        // Child 3 of ValueScreen's root layout is the ListView of stored values.
        ListView values = (ListView) ((ViewGroup) content(valueScreen.get()).getChildAt(0)).getChildAt(3);
        BaseAdapter adapter = (BaseAdapter) values.getAdapter();
        assertEquals(2, adapter.getCount());
        ViewGroup second = (ViewGroup) adapter.getView(1, null, values);
        assertEquals("100", ((TextView) second.getChildAt(1)).getText().toString());
        // Outside edit mode each item's child 0, its delete control, is hidden; a click on the
        // item copies its value into the field.
        assertEquals(View.GONE, second.getChildAt(0).getVisibility());
        second.performClick();
        assertEquals("100", field(valueScreen.get()).getText().toString());

        // The edit menu item turns on edit mode and changes its own icon to the done icon.
        shadowOf(valueScreen.get()).clickMenuItem(R.id.edit);
        assertEquals(R.mipmap.ic_action_done, shadowOf(shadowOf(valueScreen.get()).getOptionsMenu().getItem(0)
                .getIcon()).getCreatedFromResId());
        ViewGroup first = (ViewGroup) adapter.getView(0, null, values);
        assertEquals(View.VISIBLE, first.getChildAt(0).getVisibility());
        // In edit mode the delete control shows; clicking the one on "200" removes it from the
        // manager and the adapter, leaving "100" at index 0.
        first.getChildAt(0).performClick();
        assertEquals(1, adapter.getCount());
        assertEquals("100", mgr().getValueAtIndex(SSDPTestMgr.E_SVT_MAX_AGE, 0));
    }

    @Test
    public void configScreenSavesTheSettingsWhenItStops() {
        // Sound effects start off, so this click turns them on.
        rowSwitch(3, 0).performClick();
        // Stopping ConfigScreen must write the settings, since the engine is then destroyed and
        // created anew from the same cache directory.
        configScreen.pause().stop();
        mgr().destroy();
        assertEquals(SSDPTestMgr.E_RC_OK, mgr().create("SSDP Tester", configScreen.get().getCacheDir().getAbsolutePath()));
        assertTrue(mgr().getSoundEffectsOn());
        // The screen is brought back so the teardown can take it through pause, stop and destroy
        // again.
        configScreen.restart();
    }
}
