/*
 * Lets the user type a value, or pick a stored one, for the single manager setting chosen by
 * mgr.valueType. The screen has a bold prompt and an EditText with an OK button, and below them a
 * list of stored values served by ValueListAdapter. The prompt, initial value, keyboard type and
 * save target all branch on the same six SSDPTestMgr.E_SVT_ value types, so a new type needs a
 * branch in all four methods. OK saves the trimmed text, resets valueType to 0 and closes the
 * screen; Up and Back close it without saving.
 */
package com.jalleza.ssdptester;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class ValueScreen extends AppCompatActivity {
    // activity used to enter a value or choose one from the stored values of the current value type
    private Menu optionMenu;
    private TextView textViewLabel = null;
    Button okButton = null;
    public TextView listViewLabel = null;
    private ListView listView = null;
    private ValueListAdapter listAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createScreen();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_value_screen, menu);
        optionMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle selection of menu items by user
        int id = item.getItemId();
        if (id == R.id.edit) {
            // Toggles editing mode. The icon shows the action the next tap will take: done while
            // editing, edit otherwise.
            if (listAdapter.getEditing()) {
                optionMenu.getItem(0).setIcon(getResources().getDrawable(R.mipmap.ic_action_edit));
                listAdapter.setEditing(false);
            } else {
                optionMenu.getItem(0).setIcon(getResources().getDrawable(R.mipmap.ic_action_done));
                listAdapter.setEditing(true);
            }
            return true;
        } else if (id == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                // HOME shuts the manager down, as on TestScreen.
                exitApp();
                return true;
            case KeyEvent.KEYCODE_BACK:
                // BACK also discards any typed value; only the OK button saves.
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    public void exitApp() {
        SSDPTestMgr mgr = SSDPTestMgr.getMgr(this);
        mgr.stopAdmin(true);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        SSDPTestMgr mgr = SSDPTestMgr.getMgr(this);
        // VALUE_SCREEN_ID is sent with true here and with false in onStop, so the manager gets a
        // start/stop pair for this screen.
        mgr.activityNotification(this, SSDPTestMgr.VALUE_SCREEN_ID, true);
        if (listAdapter != null) {
            // Applies the input type again from the current valueType each time the screen becomes
            // visible.
            setKeyboardType(listAdapter.textViewValue);
        }
    }

    @Override
    protected void onStop() {
        SSDPTestMgr mgr = SSDPTestMgr.getMgr(this);
        mgr.activityNotification(this, SSDPTestMgr.VALUE_SCREEN_ID, false);
        super.onStop();
    }

    /**
     * Numeric keyboards are used for the max wait time, max age and number of search packets, and
     * text with the URI variation for the description URL and the filter address. Types with no
     * branch keep the EditText's default input type.
     */
    private void setKeyboardType(EditText textViewValue) {
        SSDPTestMgr mgr = SSDPTestMgr.getMgr(this);
        if (textViewValue != null) {
            if (mgr.valueType == SSDPTestMgr.E_SVT_SERVICE_TYPE) {
                textViewValue.setInputType(InputType.TYPE_CLASS_TEXT);
            } else if (mgr.valueType == SSDPTestMgr.E_SVT_SERVICE_DESC_URL) {
                textViewValue.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI);
            } else if (mgr.valueType == SSDPTestMgr.E_SVT_MAX_WAIT_TIME) {
                textViewValue.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (mgr.valueType == SSDPTestMgr.E_SVT_MAX_AGE) {
                textViewValue.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (mgr.valueType == SSDPTestMgr.E_SVT_NR_OF_SEARCH_PACKETS) {
                textViewValue.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (mgr.valueType == SSDPTestMgr.E_SVT_REPLY_IP_ADDR_FILTER) {
                textViewValue.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI);
            }
        }
    }

    private void saveTextViewValue() {
        SSDPTestMgr mgr = SSDPTestMgr.getMgr(this);
        // remove any leading or trailing spaces
        String value = listAdapter.textViewValue.getText().toString().trim();
        // Empty or whitespace-only input is ignored, so the current setting is kept. The setters
        // receive the string as typed, even for numeric settings.
        if (value.length() > 0) {
            if (mgr.valueType == SSDPTestMgr.E_SVT_SERVICE_TYPE) {
                mgr.setServiceType(value);
            } else if (mgr.valueType == SSDPTestMgr.E_SVT_SERVICE_DESC_URL) {
                mgr.setServiceDescURL(value);
            } else if (mgr.valueType == SSDPTestMgr.E_SVT_MAX_WAIT_TIME) {
                mgr.setMaxWaitTime(value);
            } else if (mgr.valueType == SSDPTestMgr.E_SVT_MAX_AGE) {
                mgr.setMaxAge(value);
            } else if (mgr.valueType == SSDPTestMgr.E_SVT_NR_OF_SEARCH_PACKETS) {
                mgr.setNrOfSearchPackets(value);
            } else if (mgr.valueType == SSDPTestMgr.E_SVT_REPLY_IP_ADDR_FILTER) {
                mgr.setReplyFilter(value);
            }
        }
    }

    /**
     * Types with no branch leave the prompt empty.
     */
    private void setTextViewLabel() {
        SSDPTestMgr mgr = SSDPTestMgr.getMgr(this);
        if (mgr.valueType == SSDPTestMgr.E_SVT_SERVICE_TYPE) {
            textViewLabel.setText(getResources().getString(R.string.enter_svc_type));
        } else if (mgr.valueType == SSDPTestMgr.E_SVT_SERVICE_DESC_URL) {
            textViewLabel.setText(getResources().getString(R.string.enter_svc_desc_url));
        } else if (mgr.valueType == SSDPTestMgr.E_SVT_MAX_WAIT_TIME) {
            textViewLabel.setText(getResources().getString(R.string.enter_max_wait_time));
        } else if (mgr.valueType == SSDPTestMgr.E_SVT_MAX_AGE) {
            textViewLabel.setText(getResources().getString(R.string.enter_max_age));
        } else if (mgr.valueType == SSDPTestMgr.E_SVT_NR_OF_SEARCH_PACKETS) {
            textViewLabel.setText(getResources().getString(R.string.enter_nr_of_search_packets));
        } else if (mgr.valueType == SSDPTestMgr.E_SVT_REPLY_IP_ADDR_FILTER) {
            textViewLabel.setText(getResources().getString(R.string.enter_filter_ip_addr));
        }
    }

    /**
     * Shows the current setting so the user edits it rather than starting from nothing.
     */
    private void setTextViewValue(EditText textViewValue) {
        SSDPTestMgr mgr = SSDPTestMgr.getMgr(this);
        if (textViewValue != null) {
            if (mgr.valueType == SSDPTestMgr.E_SVT_SERVICE_TYPE) {
                textViewValue.setText(mgr.getServiceType());
            } else if (mgr.valueType == SSDPTestMgr.E_SVT_SERVICE_DESC_URL) {
                textViewValue.setText(mgr.getServiceDescURL());
            } else if (mgr.valueType == SSDPTestMgr.E_SVT_MAX_WAIT_TIME) {
                textViewValue.setText(mgr.getMaxWaitTime());
            } else if (mgr.valueType == SSDPTestMgr.E_SVT_MAX_AGE) {
                textViewValue.setText(mgr.getMaxAge());
            } else if (mgr.valueType == SSDPTestMgr.E_SVT_NR_OF_SEARCH_PACKETS) {
                textViewValue.setText(mgr.getNrOfSearchPackets());
            } else if (mgr.valueType == SSDPTestMgr.E_SVT_REPLY_IP_ADDR_FILTER) {
                textViewValue.setText(mgr.getReplyFilter());
            }
        }
    }

    protected void handleClick(View view) {
        // Saves before resetting valueType, because saveTextViewValue picks its setter by reading
        // valueType.
        if (view.equals(okButton)) {
            saveTextViewValue();
            SSDPTestMgr mgr = SSDPTestMgr.getMgr(this);
            mgr.valueType = 0;
            finish();
        }
    }

    /**
     * setTextViewLabel and setTextViewValue run only after the views they fill exist. The EditText
     * is handed to the adapter so list taps can fill it and saving can read it.
     */
    public void createScreen() {
        // create screen container
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        textViewLabel = new TextView(this);
        textViewLabel.setTypeface(null, Typeface.BOLD);
        textViewLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.value_text_size));
        setTextViewLabel();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.value_x_margin),
                getResources().getDimensionPixelSize(R.dimen.value_y_margin), 0, 0);
        screen.addView(textViewLabel, layoutParams);
        // create one row layout for EditText and OK button
        LinearLayout editTextAndOKButton = new LinearLayout(this);
        editTextAndOKButton.setOrientation(LinearLayout.HORIZONTAL);
        editTextAndOKButton.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        screen.addView(editTextAndOKButton);
        EditText textViewValue = new EditText(this);
        textViewValue.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.value_text_size));
        setTextViewValue(textViewValue);
        setKeyboardType(textViewValue);
        // Weight 1 makes the EditText take the width left over after the OK button.
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.value_x_margin),
                0, 0, getResources().getDimensionPixelSize(R.dimen.value_y_margin));
        editTextAndOKButton.addView(textViewValue, layoutParams);
        okButton = new Button(this);
        okButton.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        okButton.setText(R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleClick(view);
            }
        });
        editTextAndOKButton.addView(okButton);
        // add section label
        listViewLabel = new TextView(this);
        listViewLabel.setTypeface(null, Typeface.BOLD);
        listViewLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.value_text_size));
        listViewLabel.setText(getResources().getString(R.string.choose_value));
        layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.value_x_margin),
                getResources().getDimensionPixelSize(R.dimen.value_y_margin),
                0, getResources().getDimensionPixelSize(R.dimen.value_y_margin));
        screen.addView(listViewLabel, layoutParams);
        // create list view and adaptor for stored values and add list to screen
        listView = new ListView(this);
        listView.setVerticalScrollBarEnabled(false);
        listView.setScrollbarFadingEnabled(false);
        layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.value_x_margin),
                getResources().getDimensionPixelSize(R.dimen.value_y_margin),
                getResources().getDimensionPixelSize(R.dimen.value_x_margin), 0);
        screen.addView(listView, layoutParams);
        // The adapter gets the EditText so that tapping a stored value copies it into the entry
        // field.
        listAdapter = new ValueListAdapter(this,textViewValue);
        listView.setAdapter(listAdapter);
        // display the new constructed layout
        setContentView(screen);
    }
}
