/*
 * Shows the shared SSDPTestMgr's screen text in a scrolling view above a horizontal toolbar of
 * Send, Listen, Stop, Clear and Email buttons, and passes button presses to the manager. On creation and
 * on every start it makes itself the manager's appDelegate, so the manager calls back
 * showScreenText when new text arrives and updateScreenState when its state changes. For the
 * activity's lifetime it also registers the static SSDPTestMgr.networkMgr for connectivity
 * broadcasts. Button enablement comes only from manager state (Wi-Fi connection, suspended,
 * listening), so click handlers change manager state first and then call updateScreenState. The
 * menu opens ConfigScreen or exits through stopAdmin.
 */
package com.jalleza.ssdptester;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class TestScreen extends AppCompatActivity implements SSDPTestDelegate {
    /* Main test activity.  The only other activity directly started by this activity is
    ConfigScreen.
     */
    private ScrollView textScrollView = null;
    /**
     * Holds a full copy of mgr.screenText; it is replaced wholesale, never appended to.
     */
    private TextView textView = null;
    private Button sendButton = null;
    private Button listenButton = null;
    private Button stopButton = null;
    private Button clearButton = null;
    private Button emailButton = null;
    /**
     * Indeterminate spinner in the action bar, visible only while the manager is listening on
     * Wi-Fi.
     */
    private ProgressBar activityIndicator = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* SSDPTestMgr is a shared manager object that notifies its delegate, which should be
         * the activity that is currently running, when the UI needs updating.
         */
        SSDPTestMgr mgr = SSDPTestMgr.getMgr(this);
        // set SSDPTestMgr delegate to reference this activity - any previous reference to an
        // activity is overwritten without warning
        mgr.appDelegate = this;
        // Fills the text and button fields that showScreenText and updateScreenState read.
        createScreen();
        activityIndicator = new ProgressBar(this);
        activityIndicator.setVisibility(View.GONE);
        activityIndicator.setIndeterminate(true);
        // The action bar shows a custom view only when this is enabled, so the spinner set below
        // would otherwise never appear.
        getSupportActionBar().setDisplayShowCustomEnabled( true );
        getSupportActionBar().setCustomView(activityIndicator);
        // let the network manager receive connectivity changes
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Paired with unregisterReceiver in onDestroy, so each created instance registers the
        // shared receiver exactly once.
        registerReceiver(SSDPTestMgr.networkMgr, intentFilter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_test_screen, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.config) {
            // ConfigScreen is started on top; this activity stays alive, and onStart restores it
            // as delegate when it returns.
            Intent intent = new Intent(this, ConfigScreen.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.exit) {
            // exitApp stops the manager's work through stopAdmin(true) before the activity closes.
            exitApp();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // HOME shuts the manager down rather than just leaving the activity.
            case KeyEvent.KEYCODE_HOME:
                exitApp();
                return true;
            case KeyEvent.KEYCODE_BACK:
                // If BACK is used, ignore it otherwise want to remain active until HOME is used
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Shuts down the manager's work and closes this activity; ValueScreen has the same method.
     */
    public void exitApp() {
        SSDPTestMgr mgr = SSDPTestMgr.getMgr(this);
        mgr.stopAdmin(true);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        SSDPTestMgr mgr = SSDPTestMgr.getMgr(this);
        // set SSDPTestMgr delegate to reference this activity - any previous reference to an
        // activity is overwritten without warning
        mgr.appDelegate = this;
        // TEST_SCREEN_ID is sent with true here and with false in onStop, so the manager gets a
        // start/stop pair for this activity.
        mgr.activityNotification(this, SSDPTestMgr.TEST_SCREEN_ID, true);
        // resume connection handling if the manager was suspended
        if (mgr.suspended) {
            // Resumes connection handling that was suspended while no activity was in front.
            mgr.onConnectionNotification();
        }
        // sync screen display with internal data
        updateScreenState();
    }

    @Override
    protected void onStop() {
        SSDPTestMgr mgr = SSDPTestMgr.getMgr(this);
        mgr.setValue(SSDPTestMgr.E_SVT_SAVE_VALUES, null, 0, 0, 0);
        // Called before super.onStop so the manager hears of the stop while the activity is still
        // in a valid state.
        mgr.activityNotification(this, SSDPTestMgr.TEST_SCREEN_ID, false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Must match the registration in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(SSDPTestMgr.networkMgr);
        super.onDestroy();
    }

    @Override
    public void showScreenText() {
        // Called when there is something new in screenText
        textView.setText(SSDPTestMgr.getMgr(this).screenText.toString());
        // make sure that text is entirely visible by scrolling to make bottom of text visible
        textScrollView.fullScroll(View.FOCUS_DOWN);
    }

    @Override
    public void updateScreenState() {
        SSDPTestMgr mgr = SSDPTestMgr.getMgr(this);
        // Everything is disabled unless the connection is Wi-Fi and the manager is not suspended.
        // Example: on Wi-Fi, not suspended and listening, the spinner shows, Send and Stop are
        // enabled and Listen is disabled; if the connection type is anything else, all three are
        // disabled and the spinner hides.
        if (SSDPTestMgr.networkMgr.connectionType == NetworkMgr.eNetworkConType.E_NCT_WIFI
                && !mgr.suspended()) {
            sendButton.setEnabled(true);
            if (mgr.listening) {
                activityIndicator.setVisibility(View.VISIBLE);
                listenButton.setEnabled(false);
                stopButton.setEnabled(true);
            } else {
                activityIndicator.setVisibility(View.GONE);
                listenButton.setEnabled(true);
                stopButton.setEnabled(false);
            }
        } else {
            activityIndicator.setVisibility(View.GONE);
            sendButton.setEnabled(false);
            listenButton.setEnabled(false);
            stopButton.setEnabled(false);
        }
    }

    /**
     * Sends the screen text through a chooser for an email app, either in the message body or,
     * when addFile is true, as an email.txt attachment written to the cache directory. The action
     * is logged through diag before the intent is built. A file write failure or a missing email
     * handler is reported through diag at level 1 instead of being thrown.
     */
    public void sendDiagEmail(boolean addFile) {
        SSDPTestMgr mgr = SSDPTestMgr.getMgr(this);
        try {
            mgr.diag(SSDPTestMgr.E_SDT_INFO, getResources().getString(R.string.sent_email),null);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject));
            intent.setType("text/plain");
            if (addFile) {
                File log = new File(getCacheDir(),"email.txt");
                if (!log.exists()) {
                    log.createNewFile();
                }
                // Readable by all users, because the receiving email app runs under a different
                // user id and reads the file through a file Uri.
                log.setReadable(true,false);
                // The stream is opened with append set to false, so each email overwrites the
                // previous attachment.
                OutputStreamWriter file = new OutputStreamWriter(new FileOutputStream(log,false));
                file.write(mgr.screenText.toString());
                file.flush();
                file.close();
                // When there is an attachment, the body is a fixed resource message and the log
                // goes only in the stream extra.
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.email_message));
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(log));
            } else {
                intent.putExtra(Intent.EXTRA_TEXT, mgr.screenText.toString());
            }
            // If no installed app can handle the intent, the ActivityNotFoundException branch
            // below reports it.
            startActivity(Intent.createChooser(intent, "Send Email"));
        } catch (IOException ioEx) {
            mgr.diag(SSDPTestMgr.E_SDT_ERROR,"Problem creating diagnostic email attachment file.",null);
        } catch (ActivityNotFoundException noEActivity) {
            // No activity to handle capturing email text
            mgr.diag(SSDPTestMgr.E_SDT_ERROR,getResources().getString(R.string.no_email),null);
        }
    }

    public void handleClick(View v) {
        SSDPTestMgr mgr = SSDPTestMgr.getMgr(this);
        // Clicks are ignored until the manager has finished initialising.
        if (mgr.initialised) {
            boolean ok = true;
            // Send starts listening first if needed, so replies to the search can be received; the
            // M-SEARCH is sent only if listening is, or already was, active.
            if (v.equals(sendButton)) {
                if (!mgr.listening) {
                    ok = mgr.listen(true);
                    if (ok) {
                        updateScreenState();
                    }
                }
                if (ok) {
                    mgr.sendMSearch();
                }
            } else if (v.equals(listenButton)) {
                // Listen does nothing if already listening; an alive announcement follows only
                // when listening started and the send-alive option is on.
                if (!mgr.listening) {
                    if (mgr.listen(true)) {
                        updateScreenState();
                        if (mgr.getSendAliveOn()) {
                            mgr.sendAlive();
                        }
                    }
                }
            } else if (v.equals(stopButton)) {
                // With the bye-bye option on, listening stops only if sendByeBye succeeds; with it
                // off, ok stays true and listening stops directly.
                if (mgr.listening) {
                    if (mgr.getSendByeByeOn()) {
                        ok = mgr.sendByeBye();
                    }
                    if (ok) {
                        if (mgr.listen(false)) {
                            updateScreenState();
                        }
                    }
                }
            } else if (v.equals(clearButton)) {
                // Empties the shared buffer itself, so the text is also gone from the manager and
                // from any later email.
                if (mgr.screenText.length() > 0) {
                    mgr.screenText.delete(0, mgr.screenText.length());
                    textView.setText(mgr.screenText.toString());
                }
            } else if (v.equals(emailButton)) {
                // An empty log cannot be emailed; the user gets a toast and an error sound
                // instead.
                if (mgr.screenText.length() > 0) {
                    sendDiagEmail(true);
                } else {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.no_data), Toast.LENGTH_LONG).show();
                    mgr.playError();
                }
            }
        }
    }

    /**
     * Returns the button so the caller can keep the reference; handleClick tells buttons apart by
     * comparing against those fields. MATCH_PARENT height makes every button as tall as the
     * toolbar row.
     */
    public Button createToolbarButton(LinearLayout parentLayout, int resId) {
        // create and add to parentLayout a toolbar button
        Button newButton = new Button(this);
        newButton.setTextAppearance(this,R.style.Button);
        newButton.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT));
        newButton.setText(getResources().getString(resId));
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleClick(view);
            }
        });
        parentLayout.addView(newButton);
        return newButton;
    }

    /**
     * Builds the layout in code: the text scroll view takes the height left over, and the toolbar
     * sits below it. The toolbar is inside a HorizontalScrollView so the buttons can scroll
     * sideways when they are wider than the screen.
     */
    public void createScreen() {
        // create screen container
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        // create text window
        textScrollView = new ScrollView(this);
        // MATCH_PARENT with weight 1 gives the text area all the height the toolbar does not use.
        LinearLayout.LayoutParams linLayParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,1);
        // initially force entire heigth of screen to be used for the output text
        screen.addView(textScrollView,linLayParam);
        textView = new TextView(this);
        // Starts with the manager's existing buffer, so earlier output survives when the activity
        // is recreated.
        textView.setText(SSDPTestMgr.getMgr(this).screenText.toString());
        textView.setIncludeFontPadding(false);
        // the following line enables copy of text to clipboard when long touched
        textView.setTextIsSelectable(true);
        textScrollView.addView(textView);
        // create toolbar
        HorizontalScrollView scrollView = new HorizontalScrollView(this);
        // centre horizontally
        linLayParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        linLayParam.gravity = Gravity.CENTER_HORIZONTAL;
        screen.addView(scrollView,linLayParam);
        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        scrollView.addView(toolbar);
        sendButton = createToolbarButton(toolbar,R.string.send);
        listenButton = createToolbarButton(toolbar,R.string.listen);
        stopButton = createToolbarButton(toolbar,R.string.stop);
        clearButton = createToolbarButton(toolbar,R.string.clear);
        emailButton = createToolbarButton(toolbar,R.string.email);
        // display screen
        setContentView(screen);
    }
}
