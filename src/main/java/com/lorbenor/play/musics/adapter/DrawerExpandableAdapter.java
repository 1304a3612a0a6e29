/*
 * Backs an expandable navigation drawer in which groups holds the ordered group titles and
 * children maps each title to its rows, so every child lookup goes from a position to a title to a
 * list. Group rows show the title. Child rows show the first string of their StringPair and a
 * highlighted background when they match the position pair stored by setSelectedItem. The adapter
 * keeps the caller's list and map by reference rather than copying them.
 */
package com.lorbenor.play.musics.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorbenor.play.music.R;
import com.lorbenor.play.musics.object.StringPair;

import java.util.HashMap;
import java.util.List;

public class DrawerExpandableAdapter extends BaseExpandableListAdapter {
	// context
	private Context context;
	// list of groups
	private List<String> groups;
	// list of children
	private HashMap<String, List<StringPair>> children;
	// selected group
	private int selectedGroup = -1;
	// selected children
	private int selectedChild = -1;
	
	
	
	// constructor
	public DrawerExpandableAdapter(Context _context, List<String> _groups, 
			HashMap<String, List<StringPair>> _children) {
		// fill context
		context = _context;
		// fill groups
		groups = _groups;
		// fill children
		children = _children;
	}// end DrawerExpandableAdapter
	
	// set selected item
	public void setSelectedItem(int group, int child) {
		// No position is -1, so passing -1 for either value clears the highlight.
		// notifyDataSetChanged then makes the list rebind its visible rows, which replaces the old
		// background.
		selectedGroup = group;
		selectedChild = child;
		// update view
		notifyDataSetChanged();
	}// end setSelectedItem
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Precondition: every title in groups must be a key in children. Otherwise get returns
		// null and the chained get throws.
		return children.get(groups.get(groupPosition)).get(childPosition);
	}// end getChild

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which matches hasStableIds returning false.
		return childPosition;
	}// end getChildId

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		String title = ((StringPair) getChild(groupPosition, childPosition)).getFirst();
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null parent, so no parent layout params are applied. Recycled rows
			// skip inflation and are only rebound.
			convertView = inflater.inflate(R.layout.layout_item_drawer, null);
		}// end if
		
		TextView txtTitle = (TextView) convertView.findViewById(R.id.textview);
		LinearLayout lnlMainRoot = (LinearLayout) convertView.findViewById(R.id.item_drawer_root);
		
		// the selected child is highlighted, except in group 3
		if(groupPosition == selectedGroup && childPosition == selectedChild && selectedGroup != 3) {
			// Both branches set a background because convertView may be a recycled row that was
			// highlighted for another position.
			lnlMainRoot.setBackgroundResource(R.drawable.onclick_item_press);
		}else {
			lnlMainRoot.setBackgroundResource(R.drawable.onclick_nomal);
		}//end if
		
		txtTitle.setText(title);
		return convertView;
	}// end getChildView

	@Override
	public int getChildrenCount(int groupPosition) {
		// Uses the same title lookup as getChild, so it has the same precondition on the children
		// map.
		return children.get(groups.get(groupPosition)).size();
	}// end getChildrenCount

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}// end getGroup

	@Override
	public int getGroupCount() {
		return groups.size();
	}// end getGroupCount

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}// end getGroupId

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String title = (String) getGroup(groupPosition);
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.layout_item_group_drawer, null);
		}// end if
		TextView textView = (TextView) convertView.findViewById(R.id.textview);
		textView.setText(title);
		return convertView;
	}// end getGroupView

	@Override
	public boolean hasStableIds() {
		return false;
	}// end hasStableIds

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning true lets every child row receive clicks.
		return true;
	}// end isChildSelectable
}// end DrawerExpandableAdapter
