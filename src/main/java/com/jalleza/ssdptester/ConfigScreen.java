package com.jalleza.ssdptester;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;

//=============================================================================================================
// This Activity is the Configuration screen. It shows the configuration settings in an expandable list
// which is filled by a ConfigListAdapter.
//-------------------------------------------------------------------------------------------------------------

public class ConfigScreen extends AppCompatActivity{

    /**
     * The adapter caches its row views, so one adapter belongs to one list for the whole life of
     * this screen.
     */
    private ExpandableListView      listView        = null;
    private ConfigListAdapter       listAdapter     = null;

    //---------------------------------------------------------------------------------------------------------
	// Creates the screen and enables the Up navigation in the action bar.
	//---------------------------------------------------------------------------------------------------------
    	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        createScreen();

        // This assumes the activity theme provides an action bar; without one the call fails with
        // a null reference.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    //=========================================================================================================
   	// The Home key exits the application, the Back key closes this screen.
   	//---------------------------------------------------------------------------------------------------------
    	
	@Override public boolean onKeyDown (int keyCode, KeyEvent event){
		boolean  	eventHandled;

		eventHandled = true;

		switch(keyCode){
            // Home is not normally passed to apps on current Android versions, so this branch may
            // never run.
            case KeyEvent.KEYCODE_HOME:
                exitApp();
                break;
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            default:
            eventHandled = super.onKeyDown(keyCode, event);
        }
        return eventHandled; 
        }

    //=========================================================================================================
    // This method is invoked on exit.
    //---------------------------------------------------------------------------------------------------------
    
    public void exitApp(){
		SSDPTestMgr mgr = SSDPTestMgr.getMgr(this);

		// The manager is stopped before the screen finishes, so the app is not left running in the
		// background.
		mgr.stopAdmin(true);

        finish();
    }

    //=========================================================================================================
	// This method is invoked when the activity comes into view.
	//---------------------------------------------------------------------------------------------------------
        
    @Override
    protected void onStart(){
        super.onStart();
        
        // Reopen the group that was expanded last.
        if (listAdapter != null && ConfigListAdapter.lastExpandedGroup >= 0) {
            listView.expandGroup(ConfigListAdapter.lastExpandedGroup);
        }

        SSDPTestMgr mgr = SSDPTestMgr.getMgr(this);
        // CONFIG_SCREEN_ID identifies this screen to the manager and must match the value passed in
        // onStop().
        mgr.activityNotification(this, SSDPTestMgr.CONFIG_SCREEN_ID, true);

        // The refresh makes the cached child views show values changed in ValueScreen while this
        // screen was hidden.
        listAdapter.notifyDataSetChanged();
	}
    //=========================================================================================================
   	// This method is invoked when the activity is no longer in view.
   	//---------------------------------------------------------------------------------------------------------
        
    @Override
	protected void onStop(){
		SSDPTestMgr mgr = SSDPTestMgr.getMgr(this);
		// Sent on every stop, including when ValueScreen opens over this screen.
		mgr.setValue(SSDPTestMgr.E_SVT_SAVE_VALUES, null, 0, 0, 0);
		mgr.activityNotification(this, SSDPTestMgr.CONFIG_SCREEN_ID, false);

		super.onStop();
	}

    //=========================================================================================================
    // This method creates a scrollable view and sets up the content statically. Additional logic is also in the
    // onKeyDown() method above.
    //---------------------------------------------------------------------------------------------------------
	
	public void createScreen(){
		listView = new ExpandableListView(this);
		listView.setVerticalScrollBarEnabled(false);
		listView.setScrollbarFadingEnabled(false);
		
		listAdapter = new ConfigListAdapter(this);
		listView.setAdapter(listAdapter);
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Expanding records the group; collapsing clears the record only when no group
                // stays open. The group state here is read before the collapse takes effect, so
                // the clicked group is still counted.
                if (listView.isGroupExpanded(groupPosition) == false)
                    ConfigListAdapter.lastExpandedGroup = groupPosition;
                else {
                    int numGroups = listAdapter.getGroupCount();
                    int nrGroupsExpanded = 0;
                    for (int i = 0; i < numGroups; ++i) {
                        if (listView.isGroupExpanded(i)) {
                            ++nrGroupsExpanded;
                        }
                    }
                    if (nrGroupsExpanded == 1)
                        ConfigListAdapter.lastExpandedGroup = -1;
                }
                // By returning false the list will still expand/collapse
                return false;
            }
        });

		setContentView(listView);
	}
} // End of the ConfigScreen class.
