/*
 * Supplies the list of stored values for the manager's current valueType to a ListView. The count
 * and each item are read from SSDPTestMgr on every call, so the list follows deletions once
 * notifyDataSetChanged runs. Each row is a horizontal layout holding a delete ImageButton and a
 * TextView, and their view ids encode the row position so clicks can be mapped back to an index.
 * In editing mode the delete buttons are shown and tapping one deletes that value; otherwise
 * tapping a row copies its value into the EditText supplied by ValueScreen.
 */
package com.jalleza.ssdptester;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

class ValueListAdapter extends BaseAdapter {
    // Provides the list of stored values for the current value type

    public static final int IDS_PER_ROW = 3;

    /**
     * Target field for values picked from the list; ValueScreen also reads it when saving.
     */
    public EditText textViewValue = null;

    private boolean editing = false;
    private Activity activity = null;

    public ValueListAdapter(Activity activity, EditText textViewValue) {
        this.activity = activity;
        this.textViewValue = textViewValue;
    }

    public void setEditing(boolean isEditing) {
        // set/reset editing state and force refresh
        editing = isEditing;
        // Makes the ListView call getView again, so the delete buttons appear or hide at once.
        notifyDataSetChanged();
    }

    public boolean getEditing() {
        return editing;
    }

    @Override
    public int getCount() {
        SSDPTestMgr mgr = SSDPTestMgr.getMgr(activity);
        return mgr.getNumberOfValues(mgr.valueType);
    }

    private void handleClick(View view) {
        SSDPTestMgr mgr = SSDPTestMgr.getMgr(activity);
        // Works for either clickable view in a row. Example: the delete button of row 4 has id 13,
        // and 13/3 gives 4.
        int rowId = view.getId()/IDS_PER_ROW;
        if (editing) {
            // In editing mode only the delete button acts; taps on the row itself are ignored.
            if (view instanceof ImageButton) {
                mgr.deleteValueAtIndex(mgr.valueType, rowId);
                // Refreshes the list so the count, read from the manager, drops by one.
                notifyDataSetChanged();
            }
        } else if (textViewValue != null) {
            // place selected text in values list in value TextView
            textViewValue.setText(mgr.getValueAtIndex(mgr.valueType, rowId));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View returnView = convertView;
        // This is position*3, so the ids below are position*3, +1 and +2.
        int rowId = (int)getItemId(position);
        // row layout, delete button and text view get consecutive ids
        int deleteId = rowId + 1;
        int textId = deleteId + 1;
        LinearLayout listViewLayout = null;
        ImageButton listViewDeleteButton = null;
        TextView listViewTextOut = null;
        // A recycled view is searched for the ids of this position. A view built for another row
        // does not match, so a new row is built. Example: a view made for row 0 (ids 0, 1, 2)
        // offered for row 4 has no id 13, so the lookup returns null.
        if (convertView != null) {
            // existing view - update widget references from view
            listViewDeleteButton = convertView.findViewById(deleteId);
            listViewTextOut = convertView.findViewById(textId);
        }
        if (listViewDeleteButton == null ) {
            // add delete button
            listViewLayout = new LinearLayout(activity);
            returnView = listViewLayout;
            listViewLayout.setId(rowId);
            listViewLayout.setOrientation(LinearLayout.HORIZONTAL);
            listViewDeleteButton = new ImageButton(activity);
            listViewDeleteButton.setId(deleteId);
            listViewDeleteButton.setImageResource(R.mipmap.ic_action_delete);
            // Make sure that the height of button is same as text view
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, activity.getResources().getDimensionPixelSize(R.dimen.list_height));
            listViewDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleClick(view);
                }
            });
            listViewLayout.addView(listViewDeleteButton, layoutParams);
            listViewTextOut = new TextView(activity);
            listViewTextOut.setId(textId);
            listViewTextOut.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    activity.getResources().getDimension(R.dimen.value_text_size));
            layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    activity.getResources().getDimensionPixelSize(R.dimen.list_height), 1);
            listViewLayout.addView(listViewTextOut, layoutParams);
            // The layout's id is row*3, so handleClick resolves the same row; it is not an
            // ImageButton, so the value gets copied rather than deleted.
            listViewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleClick(view);
                }
            });
        }
        // Visibility is set on every call, because a reused row may have been drawn in the other
        // mode.
        if (listViewDeleteButton != null) {
            if (editing) {
                listViewDeleteButton.setVisibility(View.VISIBLE);
            } else {
                listViewDeleteButton.setVisibility(View.GONE);
            }
        }
        if (listViewTextOut != null) {
            // update displayed text based on list position
            listViewTextOut.setText(getItem(position).toString());
        }
        return returnView;
    }

    @Override
    public Object getItem(int row) {
        SSDPTestMgr mgr = SSDPTestMgr.getMgr(activity);
        return mgr.getValueAtIndex(mgr.valueType, row);
    }

    @Override
    public long getItemId(int row) {
        // Doubles as the base view id for the row; see IDS_PER_ROW.
        return row*IDS_PER_ROW;
    }
}
