package com.jalleza.ssdptester;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

//=============================================================================================================
// This class sets up the views and assigns data to an ExpandableList of four groups that are displayed on
// the Configuration screen. Each group is a group view within the list which is implemented by an instance
// of this class.
//
// Data elements are displayed in a group by TextViews and Switches. Values are taken from the respective
// manager methods and set into the GUI element. Where controls can be shown as disabled there is a
// further routine that contains the logic associated with this. For child TextViews with a caret there is
// a container LinearLayout that is used to make these controls clickable. Clicking is handled by the
// /handleClick/ method of this class.
//-------------------------------------------------------------------------------------------------------------

class ConfigListAdapter extends BaseExpandableListAdapter {

	private TextView packetDataTV 					= null;
	private TextView serviceNameTV 					= null;
    private TextView serviceTypeTV 				    = null;
	private TextView serviceDescTV 					= null;
    private TextView maxWaitTimeTV 					= null;
	private TextView maxAgeTV 						= null;
	private TextView replySendTV 					= null;
	private TextView nrOfSearchPacketsTV 			= null;
    private Switch   replyToMSearchSW 				= null;
    private Switch   sendAliveSW 					= null;  
    private Switch   sendByeByeSW 					= null;  
	private TextView replyFilterTV 					= null;  
	private Switch   replyFilterSW 					= null;  
	private TextView filterSourceIPAddrTV  			= null;  
	private TextView soundEffectsTV 				= null;  
	private Switch   soundEffectsSW 				= null;

    private Activity activity                       = null;

    public static final int NR_OF_GROUPS            = 4;
    
    public static final int PACKET_DATA_GROUP       = 0;
    public static final int REPLY_SEND_GROUP        = 1;
    public static final int REPLY_FILTER_GROUP      = 2;
    public static final int SOUND_EFFECTS_GROUP     = 3;
    
    public static       int lastExpandedGroup       = -1;
    
    public static final int SERVICE_NAME_CHILD      = 0;
    public static final int SERVICE_TYPE_CHILD      = 1;
    public static final int SERVICE_DESC_URL_CHILD  = 2;
    public static final int MAX_WAIT_TIME_CHILD     = 3;
    public static final int MAX_AGE_CHILD           = 4;
    
    public static final int NR_OF_MSEARCH_PACKETS_CHILD = 0;
    public static final int REPLY_TO_MSEARCH_CHILD      = 1;
    public static final int SEND_ALIVE_CHILD            = 2;
    public static final int SEND_BYE_BYE_CHILD          = 3;
    
    public static final int REPLY_FILTER_CHILD          = 0;
    public static final int FILTER_SOURCE_IP_ADDR_CHILD = 1;
    
    public static final int SOUND_EFFECTS_CHILD         = 0;

    //=========================================================================================================
    // Constructor. Just save the reference to the Activity for future use.
    //---------------------------------------------------------------------------------------------------------

    public ConfigListAdapter(Activity activity){
        super();
        this.activity = activity;
    }

	//=========================================================================================================
	// Clicking on a clickable child or a switch of this list view is handled via a listener which in turn
	// calls this routine.
   	//---------------------------------------------------------------------------------------------------------
    	
	public void handleClick(View source){
		// Every branch returns after its first match, so at most one setting is changed per click;
		// a source matching nothing falls through with no effect.
		SSDPTestMgr 	mgr 		= SSDPTestMgr.getMgr(activity);
		
        // Service child as tabs that need a new screen. In each case save the group of the relevant tab and call 
        // the ValueScreen activity.
		
        // If source is the TextView for the Service Type...
		if (serviceTypeTV != null){
		    // The click comes from the outer LinearLayout built by createChildTextView, which is
		    // the grandparent of the content TextView, so the match is made against
		    // getParent().getParent().
		    if (source.equals(serviceTypeTV.getParent().getParent())){
                // The value type tells ValueScreen which setting to edit; each caret child uses its
                // own.
                mgr.valueType = SSDPTestMgr.E_SVT_SERVICE_TYPE;

                // Recording the group before starting ValueScreen lets ConfigScreen.onStart()
                // reopen this group when the user comes back.
                lastExpandedGroup = PACKET_DATA_GROUP;
            	activity.startActivity(new Intent(activity, ValueScreen.class));
                return;
		    }
		}

        // If source is the TextView for the Service Description...
        if (serviceDescTV != null){
            if (source.equals(serviceDescTV.getParent().getParent())){
                mgr.valueType = SSDPTestMgr.E_SVT_SERVICE_DESC_URL;

                lastExpandedGroup = PACKET_DATA_GROUP;
                activity.startActivity(new Intent(activity, ValueScreen.class));
                return;
            }
        }

        // If source is the TextView for the Max Wait Time...
        if (maxWaitTimeTV != null){
            if (source.equals(maxWaitTimeTV.getParent().getParent())){
                mgr.valueType = SSDPTestMgr.E_SVT_MAX_WAIT_TIME;

                lastExpandedGroup = PACKET_DATA_GROUP;
                activity.startActivity(new Intent(activity, ValueScreen.class));
                return;
            }
        }

        // If source is the TextView for the 
        // Max Age / Cache Control...
        if (maxAgeTV != null){
            if (source.equals(maxAgeTV.getParent().getParent())){
                mgr.valueType = SSDPTestMgr.E_SVT_MAX_AGE;

                lastExpandedGroup = PACKET_DATA_GROUP;
                activity.startActivity(new Intent(activity, ValueScreen.class));
                return;
            }
        }

        // If source is the TextView for the Number of MSearch Packets...
        if (nrOfSearchPacketsTV != null){
            if (source.equals(nrOfSearchPacketsTV.getParent().getParent())){
                mgr.valueType = SSDPTestMgr.E_SVT_NR_OF_SEARCH_PACKETS;

                lastExpandedGroup = REPLY_SEND_GROUP;
                activity.startActivity(new Intent(activity, ValueScreen.class));
                return;
            }
        }

        // If source is the Switch to control 'Reply To MSearch' ...
        if (source.equals(replyToMSearchSW)){
             // This runs from the switch's change listener, so it also fires when getChildView()
             // calls setChecked() with a different value, writing the same value back to the
             // manager.
             mgr.setReplyToMSearchOn(((Switch)source).isChecked());
             lastExpandedGroup = REPLY_SEND_GROUP;
             return;
        }
        
        // If source is the Switch to control 'Send Alive' ...
        if (source.equals(sendAliveSW)){
             mgr.setSendAliveOn(((Switch)source).isChecked());
             lastExpandedGroup = REPLY_SEND_GROUP;
             return;
        }
        // If source is the Switch to control 'Send Bye Bye' ...
        if (source.equals(sendByeByeSW)){
             mgr.setSendByeByeOn(((Switch)source).isChecked());
             lastExpandedGroup = REPLY_SEND_GROUP;
             return;
        }

		// If source is the Switch to control 'Reply Filter' ...
		if (source.equals(replyFilterSW)){
             mgr.setReplyFilterOn(((Switch)source).isChecked());
             lastExpandedGroup = REPLY_FILTER_GROUP;
             // The header of the IP address child is restyled at once so it follows the switch
             // without waiting for the list to redraw.
             showChildAsEnabled(REPLY_FILTER_GROUP, FILTER_SOURCE_IP_ADDR_CHILD);
             return;
        }

		// If source is the TextView for the Filter Source  IP Address ...
		if (filterSourceIPAddrTV != null){
            // A null filterSourceIPAddrTV means that child has never been drawn and so cannot be
            // the source.
            if (source.equals(filterSourceIPAddrTV.getParent().getParent())){
                // While the reply filter is off the address child still takes the click but does
                // not open the value screen, matching its non-bold header.
                if (mgr.getReplyFilterOn()){
                    mgr.valueType = SSDPTestMgr.E_SVT_REPLY_IP_ADDR_FILTER;

                    lastExpandedGroup = REPLY_FILTER_GROUP;
                    activity.startActivity(new Intent(activity, ValueScreen.class));
                }
                return;
            }
		}
        
		// If source is the Switch to control 'Sound Effects' ...
		if (source.equals(soundEffectsSW)){
            mgr.setSoundEffectsOn(((Switch)source).isChecked());
            lastExpandedGroup = SOUND_EFFECTS_GROUP;
            }
        return;
        }

    //=========================================================================================================
    // This method creates a two item Switch which consists of a label and switch control.
    //---------------------------------------------------------------------------------------------------------
    
    public Switch createSwitch(int textResourceID){
        // This is a horizontal layout for a Switch control.
        LinearLayout horLayout = new LinearLayout(activity);
        horLayout.setOrientation(LinearLayout.HORIZONTAL);
        // AbsListView.LayoutParams are used because the returned row's root, this layout, is
        // placed directly in the ExpandableListView.
        horLayout.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                               LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView label = new TextView(activity);
        label.setTypeface(null, Typeface.BOLD);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_child_text_size));
        label.setText(activity.getResources().getString(textResourceID));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                               LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.list_child_x_margin),
                activity.getResources().getDimensionPixelSize(R.dimen.list_child_swl_y_margin),
                0,
                activity.getResources().getDimensionPixelSize(R.dimen.list_child_swl_y_margin));
        horLayout.addView(label, layoutParams);

        // To align the switch to the right we use a RelativeLayout with Gravity Right.
        RelativeLayout rightRelLayout = new RelativeLayout(activity);
        rightRelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Gravity END keeps the switch on the trailing edge and so also follows right-to-left
        // layouts.
        rightRelLayout.setHorizontalGravity(Gravity.END);
        horLayout.addView(rightRelLayout);

        Switch swtch = new Switch(activity);
        RelativeLayout.LayoutParams swLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                                     LinearLayout.LayoutParams.WRAP_CONTENT);
        swLayoutParams.setMargins(0,
                activity.getResources().getDimensionPixelSize(R.dimen.list_child_sw_y_margin),
                activity.getResources().getDimensionPixelSize(R.dimen.list_child_sw_x_margin),
                0);
        rightRelLayout.addView(swtch, swLayoutParams);
        // The listener is set once per switch; every later check change, by the user or by code,
        // goes through handleClick().
        swtch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton postSwitch, boolean b) {
                handleClick(postSwitch);
            }
        });

        // Only the Switch is returned; callers reach the row root through getParent().getParent(),
        // so the two-level nesting must be kept.
        return swtch;
    }

	//=========================================================================================================
	// The set of group labels are TextViews which are stored in instance variables. They are created the
	// first time getGroupView() needs them.
	//---------------------------------------------------------------------------------------------------------
	
	public TextView createGroupTextView(int textResourceID){
        // The container is never returned; getGroupView() reaches it through the TextView's
        // parent, so the TextView must stay its direct child.
        LinearLayout containerLayout = new LinearLayout(activity);
        containerLayout.setOrientation(LinearLayout.HORIZONTAL);
        containerLayout.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                     LinearLayout.LayoutParams.MATCH_PARENT));
        
        TextView textView = new TextView(activity);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_group_text_size));
        textView.setText(activity.getResources().getString(textResourceID));
        
        LinearLayout.LayoutParams detailLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                                     LinearLayout.LayoutParams.WRAP_CONTENT);
        detailLayoutParams.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.list_group_x_margin),
                                      activity.getResources().getDimensionPixelSize(R.dimen.list_group_y_margin), 
                                      0,
                                      activity.getResources().getDimensionPixelSize(R.dimen.list_group_y_margin));
        containerLayout.addView(textView, detailLayoutParams);
        
        return textView;
	}

	//=========================================================================================================
	// When children are not switches, they each consist of TextView headers and content and, optionally, a
	// caret on the right hand side which makes the whole child clickable.
	//---------------------------------------------------------------------------------------------------------
	
	public TextView createChildTextView(int headerResourceID, boolean hasCaret){
        // The returned content TextView sits two levels below outerLayout, which is both the row
        // root and the click target; showChildAsEnabled() and handleClick() rely on this nesting.
        LinearLayout outerLayout = new LinearLayout(activity);
        outerLayout.setOrientation(LinearLayout.HORIZONTAL);
        outerLayout.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                 LinearLayout.LayoutParams.MATCH_PARENT));

        // This is the first child which is a vertical LinearLayout within the outer horizontal layout
        // for the child containers.
        LinearLayout contentLayout = new LinearLayout(activity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        outerLayout.addView(contentLayout);
        
        TextView headerTextView = new TextView(activity);
        headerTextView.setTypeface(null, Typeface.BOLD);
        headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_child_text_size));
        headerTextView.setText(activity.getResources().getString(headerResourceID));
        
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                               LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.list_child_x_margin),
                                activity.getResources().getDimensionPixelSize(R.dimen.list_child_y_margin), 
                                0,
                                activity.getResources().getDimensionPixelSize(R.dimen.list_child_y_margin));
        // The header must stay child 0 of contentLayout, because showChildAsEnabled() restyles
        // getChildAt(0).
        contentLayout.addView(headerTextView, layoutParams);
        
        TextView contentTextView = new TextView(activity);
        contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_child_text_size));
        // The same LayoutParams object is shared by header and content, so a change to its margins
        // affects both.
        contentLayout.addView(contentTextView, layoutParams);

        if (hasCaret){
            // Next we add a relative layout in the outer linear layout for the caret.
            RelativeLayout caretLayout = new RelativeLayout(activity);
            caretLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
                                                                      LinearLayout.LayoutParams.WRAP_CONTENT));
            caretLayout.setHorizontalGravity(Gravity.END);
            caretLayout.setVerticalGravity(Gravity.TOP);

            outerLayout.addView(caretLayout);
            
            TextView caretTextV = new TextView(activity);
            caretTextV.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_caret_text_size));
            caretTextV.setTextColor(Color.LTGRAY);
            caretTextV.setText(">"); 
            RelativeLayout.LayoutParams caretLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
                                                                                            LinearLayout.LayoutParams.WRAP_CONTENT);
            caretLayoutParams.setMargins(0, 
                                         0, 
                                         activity.getResources().getDimensionPixelSize(R.dimen.list_caret_x_margin), 
                                         0);
            caretLayout.addView(caretTextV, caretLayoutParams);
            
            // Only rows with a caret are clickable; rows without one never reach handleClick().
            outerLayout.setOnClickListener(new View.OnClickListener(){
                @Override                                   
                public void onClick(View v) {
                    handleClick(v);
                }
            });
        }

		return contentTextView;
	}

   //=========================================================================================================
   // For an Expandable List each group is a tile which can collapse or expand. This method returns the view
   // required for a group tile in the tile list. There is one entry for each group and each returns the
   // parent of the relevant TextView i.e. the LinearLayout parent. The TextViews are created on the first
   // call and kept in instance variables.
   //---------------------------------------------------------------------------------------------------------
    
    @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parentView){
        
        View returnView = null;
     
        if (groupPosition == PACKET_DATA_GROUP){
			if (packetDataTV == null){
                packetDataTV = createGroupTextView(R.string.packet_data);
			}
            returnView = (View)packetDataTV.getParent();
        }
        
        else if (groupPosition == REPLY_SEND_GROUP){
			if (replySendTV == null){
                replySendTV = createGroupTextView(R.string.reply_send);
			}
            returnView = (View)replySendTV.getParent();
		}
		
        else if (groupPosition == REPLY_FILTER_GROUP){
            if (replyFilterTV == null){
                replyFilterTV = createGroupTextView(R.string.reply_filter);
			}
            returnView = (View)replyFilterTV.getParent();
        }
		
        else if (groupPosition == SOUND_EFFECTS_GROUP){
			if (soundEffectsTV == null){
                soundEffectsTV = createGroupTextView(R.string.sound_effects);
			}
            returnView = (View)soundEffectsTV.getParent();
		}

        // Null is returned for a position outside 0 to 3; getGroupCount() keeps the list from
        // asking for one.
        return returnView;
    }
    
    //=========================================================================================================
    // Data for each group/child is determined based on the position value. The methods returns the data that 
    // is to be displayed in child fields. This list is very small and so we simply have it in a nested
    // if / else if structure.
    //---------------------------------------------------------------------------------------------------------
    
    @Override
        public Object getChild(int groupPosition, int childPosition){
            
        // Switch children have no entry below; getChildView() reads switch states from the
        // manager directly.
        SSDPTestMgr mgr = SSDPTestMgr.getMgr(activity);
        if (groupPosition == PACKET_DATA_GROUP){                // First group...
            if (childPosition == SERVICE_NAME_CHILD){           // First child of the first group...
                return mgr.getServiceName();
            }
            else if (childPosition == SERVICE_TYPE_CHILD){      // Second child of the first group...
                return mgr.getServiceType();
            }
            else if (childPosition == SERVICE_DESC_URL_CHILD){
                return mgr.getServiceDescURL();
            }
            else if (childPosition == MAX_WAIT_TIME_CHILD){
                return mgr.getMaxWaitTime();
            }
            else if (childPosition == MAX_AGE_CHILD){
                return mgr.getMaxAge();
        
            }
        }
        else if (groupPosition == REPLY_SEND_GROUP){
            if (childPosition == NR_OF_MSEARCH_PACKETS_CHILD){
                return mgr.getNrOfSearchPackets();
            }           
        }
        
        else if (groupPosition == REPLY_FILTER_GROUP){
            if (childPosition == FILTER_SOURCE_IP_ADDR_CHILD){
                // The filter address is read through getReplyFilter(), not a getter named after
                // the address.
                return mgr.getReplyFilter();
            }           
        }

        // A response to an unknown group/child combination.
        return null;
    }
    
    @Override
        public long getChildId(int groupPosition, int childPosition){
        // The ids are all 0; this only works because hasStableIds() returns false.
        return 0;
    }

    //=========================================================================================================
    // This method scans the list of groups and children and returns either a ready instantiated view for display
    // or it gathers the constituents and uses them to instantiate a new view.
    //---------------------------------------------------------------------------------------------------------
    
    @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parentView){
            
        SSDPTestMgr mgr 		= SSDPTestMgr.getMgr(activity);
        
        // This page is constructed from child elements for each section and their values. The following method sets the child element 
        // (column) first and then the value part of the element. To set the value we get the data for the element from the getChild() method.
        // In the case of switches the getChild() method is not applicable (we are not actually allocating a single textual element) so we
        // just set them checked states here.
        
        if (groupPosition == PACKET_DATA_GROUP){
            if (childPosition == SERVICE_NAME_CHILD){
                if (serviceNameTV == null){
                    serviceNameTV = createChildTextView(R.string.service_name, false);
                 }
                Object data = getChild(groupPosition, childPosition);
                // If the manager returns null the old text stays, rather than being cleared.
                if (data != null){
                    serviceNameTV.setText(data.toString());
                }
                return (View)serviceNameTV.getParent().getParent();
            }
            
            else if (childPosition == SERVICE_TYPE_CHILD){
                if (serviceTypeTV == null){
                    serviceTypeTV = createChildTextView(R.string.service_type, true);
                }
                Object data = getChild(groupPosition, childPosition);
                if (data != null){
                    serviceTypeTV.setText(data.toString());
                }
                return (View)serviceTypeTV.getParent().getParent();
            }
            
            else if (childPosition == SERVICE_DESC_URL_CHILD){
                if (serviceDescTV == null){
                    serviceDescTV = createChildTextView(R.string.service_desc_url, true);
                }
                Object data = getChild(groupPosition, childPosition);
                if (data != null){
                    serviceDescTV.setText(data.toString());
                }
                return (View)serviceDescTV.getParent().getParent();
            }
            
            else if (childPosition == MAX_WAIT_TIME_CHILD){
                if (maxWaitTimeTV == null){
                    maxWaitTimeTV = createChildTextView(R.string.max_wait_time, true);
                }
                Object data = getChild(groupPosition, childPosition);
                if (data != null){
                    maxWaitTimeTV.setText(data.toString());
                }
                return (View)maxWaitTimeTV.getParent().getParent();
            }
            
            else if (childPosition == MAX_AGE_CHILD){
                if (maxAgeTV == null){
                    maxAgeTV = createChildTextView(R.string.max_age, true);
                }
                Object data = getChild(groupPosition, childPosition);
                if (data != null){
                    maxAgeTV.setText(data.toString());
                }
                return (View)maxAgeTV.getParent().getParent();
            }
        }
        
        else if (groupPosition == REPLY_SEND_GROUP){
            if (childPosition == NR_OF_MSEARCH_PACKETS_CHILD){
                if (nrOfSearchPacketsTV == null){
                    nrOfSearchPacketsTV = createChildTextView(R.string.nr_of_search_packets, true);
                }
                Object data = getChild(groupPosition, childPosition);
                if (data != null){
                    nrOfSearchPacketsTV.setText(data.toString());
                }
                return (View)nrOfSearchPacketsTV.getParent().getParent();
           }
            
			else if (childPosition == REPLY_TO_MSEARCH_CHILD){
				if (replyToMSearchSW == null){
                    replyToMSearchSW = createSwitch(R.string.reply_to_msearch);
				}
				// setChecked() fires the switch listener when the state changes, which routes back
				// through handleClick() and sets lastExpandedGroup.
				replyToMSearchSW.setChecked(mgr.getReplyToMSearchOn());
                return (View)replyToMSearchSW.getParent().getParent();
			}
			
			else if (childPosition == SEND_ALIVE_CHILD){
				if (sendAliveSW == null){
                    sendAliveSW = createSwitch(R.string.send_alive);
				}
				sendAliveSW.setChecked(mgr.getSendAliveOn());
				return (View)sendAliveSW.getParent().getParent();
		    }

		    else if (childPosition == SEND_BYE_BYE_CHILD){
				if (sendByeByeSW == null){
                    sendByeByeSW = createSwitch(R.string.send_bye_bye);
				}
				sendByeByeSW.setChecked(mgr.getSendByeByeOn());
                return (View)sendByeByeSW.getParent().getParent();
		    }
		}
			
        else if (groupPosition == REPLY_FILTER_GROUP){
            if (childPosition == REPLY_FILTER_CHILD){
                if (replyFilterSW == null){
                    replyFilterSW = createSwitch(R.string.reply_filter);
                }
                replyFilterSW.setChecked(mgr.getReplyFilterOn());
                return (View)replyFilterSW.getParent().getParent();
            }

            else if (childPosition == FILTER_SOURCE_IP_ADDR_CHILD){
            if (filterSourceIPAddrTV == null){
                        filterSourceIPAddrTV = createChildTextView(R.string.filter_source_ip_addr, true);
                    }
                    Object data = getChild(groupPosition, childPosition);
                    if (data != null){
                        filterSourceIPAddrTV.setText(data.toString());
                    }
                    // The header style is reapplied on every draw so it follows the filter state,
                    // even if that state changed elsewhere.
                    showChildAsEnabled(REPLY_FILTER_GROUP, childPosition);
                    return (View)filterSourceIPAddrTV.getParent().getParent();
                }
        }

        else if (groupPosition == SOUND_EFFECTS_GROUP){
			if (childPosition == SOUND_EFFECTS_CHILD){
				if (soundEffectsSW == null){
                    soundEffectsSW = createSwitch(R.string.sound_effects);
				}
				soundEffectsSW.setChecked(mgr.getSoundEffectsOn());
                return (View)soundEffectsSW.getParent().getParent();
		    }
		}
		
		// A group and child pair not handled above returns null; getChildrenCount() must match the
		// handled children.
		return null;
    }

    //=========================================================================================================
    // This method decides whether a child element in the Configuration screen is shown enabled or disabled.
    // It does this by setting the header TextView text to bold or normal. If a TextView structure is changed
    // the method must be changed as it makes assumptions about TextView structures.
    //---------------------------------------------------------------------------------------------------------

    private void showChildAsEnabled(int groupNr, int childNr){
        View enableView = null;
        boolean enable = false;
        // Only the filter address child has an enabled state; any other pair leaves enableView
        // null and does nothing.
        if (groupNr == REPLY_FILTER_GROUP && childNr == FILTER_SOURCE_IP_ADDR_CHILD && filterSourceIPAddrTV != null){
            // The parent is the vertical content layout, whose child 0 is the header built by
            // createChildTextView().
            ViewGroup viewGroup =  (ViewGroup)filterSourceIPAddrTV.getParent();
            enableView = viewGroup.getChildAt(0);
            SSDPTestMgr mgr = SSDPTestMgr.getMgr(activity);
            enable = mgr.getReplyFilterOn();
        }

        if (enableView != null && enableView instanceof TextView){
            if (enable){
                ((TextView)enableView).setTypeface(null, Typeface.BOLD);
            }
            else{
                ((TextView)enableView).setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    @Override
        public boolean hasStableIds(){
        return false;
    }

    //=========================================================================================================
    // This method returns the number of children for a group. 
    //---------------------------------------------------------------------------------------------------------
    
    @Override
        public int getChildrenCount(int groupPosition){
        int count;
        
        // These counts must match the child constants: 5 for packet data (0 to 4), 4 for
        // reply/send (0 to 3), 2 for the filter group. The default covers the sound effects group
        // with its single child.
        switch (groupPosition){
        case PACKET_DATA_GROUP:
            count = 5;
            break;
        case REPLY_SEND_GROUP:
            count = 4;
            break;
        case REPLY_FILTER_GROUP:
            count = 2;
            break;
        default:
            count = 1;
            break;
        }       
        return count;
    }
        
    @Override
        public Object getGroup(int groupPosition){return null;}
        
    @Override
        public int getGroupCount(){
        return NR_OF_GROUPS;
        }
        
    @Override
        public long getGroupId(int groupPosition){
        return 0;
    }
    
    //=========================================================================================================
    // Only children that open a value screen are selectable.
    //---------------------------------------------------------------------------------------------------------
    
    @Override
        public boolean isChildSelectable(int groupPosition, int childPosition){
        boolean selectable;
        if (groupPosition == PACKET_DATA_GROUP){
            // Service name is absent because it has no caret and no value screen.
            selectable = childPosition == SERVICE_TYPE_CHILD
                      || childPosition == SERVICE_DESC_URL_CHILD
                       || childPosition == MAX_WAIT_TIME_CHILD
                       || childPosition == MAX_AGE_CHILD;
        }
        else if (groupPosition == REPLY_SEND_GROUP){
            selectable = childPosition == NR_OF_MSEARCH_PACKETS_CHILD;
        }
        else if (groupPosition == REPLY_FILTER_GROUP){
            selectable = childPosition == FILTER_SOURCE_IP_ADDR_CHILD;
        }
        else{
            // SOUND_EFFECTS_GROUP
            selectable = false;
        }
		return selectable;
	}

} // End of the ConfigListAdapter class.
