/*
 * Model and adapter for an expandable checklist of kernel settings grouped under named headers.
 * groups and children are parallel lists indexed by group position. The adapter keeps the caller's
 * lists and changes their checked flags in place, so the caller reads the selection straight from
 * them. Each checkbox carries an ItemTag, which lets the one shared listener map a click back to
 * its item. A header click cascades to its children, and child clicks update the header.
 */
package com.mibetra.root.kerneltweaker.theme;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mibetra.root.kerneltweaker.Objects.KernelSetting;
import com.mibetra.root.kerneltweaker.Objects.ThemeColors;
import com.mibetra.root.kerneltweaker.R;

import java.util.List;

public class ProfileSettingsList {

	/**
	 * Starts checked. Equality compares only the wrapped setting and ignores the checked flag.
	 */
	public static class SettingItem {
		public KernelSetting setting;
		public boolean checked;
		
		public SettingItem(KernelSetting s) {
			setting = s;
			checked = true;
		}
		
		@Override
		public boolean equals(Object o) {
			if(o instanceof SettingItem) {
				SettingItem i = (SettingItem) o;
				return setting.equals(i.setting);
			}
			return false;
		}
	}
	
	/**
	 * Starts checked. Equality compares names only.
	 */
	public static class GroupItem {
		public String name;
		public boolean checked;
		
		public GroupItem(String n) {
			name = n;
			checked = true;
		}
		
		@Override
		public boolean equals(Object o) {
			if(o instanceof GroupItem)
				return ((GroupItem)o).name.equals(name);
			return false;
		}
	}
	
	/**
	 * Position of the row a checkbox belongs to. For headers, childIndex is 0 and unused.
	 */
	public static class ItemTag {
		public boolean isHeader;
		public int childIndex, groupIndex;
		public ItemTag(int group, int child, boolean header) {
			childIndex = child;
			groupIndex = group;
			isHeader = header;
		}
	}
	
	/**
	 * Caches row views. In group rows, valueView holds the header label and labelView stays null.
	 */
	private static class ViewHolder {
		TextView labelView, valueView;
		CheckBox checkBox;
	}

	public static class ProfileAdapter extends BaseExpandableListAdapter
	implements CompoundButton.OnCheckedChangeListener {
		
		private List<GroupItem> groups;
		private List<List<SettingItem>> children;
		
		private boolean showChildCheckboxes;
		private boolean showGroupCheckboxes;
		
		private boolean darkTheme;
		private ThemeColors theme;
		
		private Context context;
		
		/**
		 * A single flag sets the visibility of both child and header checkboxes. theme is created
		 * only for the dark theme and stays null otherwise; it is read only when darkTheme is set.
		 */
		public ProfileAdapter(Context c, List<GroupItem> g, List<List<SettingItem>> ch, 
				boolean showCheckboxes, boolean dark) {
			context = c;
			groups = g;
			children = ch;
			showChildCheckboxes = showCheckboxes;
			showGroupCheckboxes = showCheckboxes;
			
			darkTheme = dark;
			if(dark)
				theme = new ThemeColors(c);
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return children.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions, which is why hasStableIds reports false.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// A row is inflated only when there is no view to reuse. The listener and the dark
			// colors are set up once here and kept when the view is recycled.
			if(convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_profile_setting, null);

				holder = new ViewHolder();
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.cbLabel);
				holder.valueView = (TextView)convertView.findViewById(R.id.tvValue);
				holder.labelView = (TextView)convertView.findViewById(R.id.tvLabel);
				convertView.setTag(holder);

				holder.checkBox.setOnCheckedChangeListener(this);

				if(darkTheme) {
					holder.labelView.setTextColor(Color.WHITE);
					holder.valueView.setTextColor(theme.secondaryTextColor);
				}
			} else
				holder = (ViewHolder)convertView.getTag();

			SettingItem item = (SettingItem)getChild(groupPosition, childPosition);
			holder.labelView.setText(item.setting.label);
			holder.valueView.setText(item.setting.value);

			// INVISIBLE rather than GONE keeps the row layout the same width either way. The tag
			// is updated before setChecked, so the recycled checkbox always points at its current
			// position.
			holder.checkBox.setVisibility(showChildCheckboxes ? View.VISIBLE : View.INVISIBLE);
			if(showChildCheckboxes) {
				ItemTag tag = new ItemTag(groupPosition, childPosition, false);
				holder.checkBox.setTag(tag);
				holder.checkBox.setChecked(item.checked);
			}
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return children.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if(convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_profile_header, null);

				holder = new ViewHolder();
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.cbHeader);
				holder.valueView = (TextView)convertView.findViewById(R.id.tvLabel);
				convertView.setTag(holder);

				holder.checkBox.setOnCheckedChangeListener(this);
			} else
				holder = (ViewHolder)convertView.getTag();

			GroupItem item = (GroupItem)getGroup(groupPosition);
			holder.valueView.setText(item.name);

			holder.checkBox.setVisibility(showGroupCheckboxes ? View.VISIBLE : View.INVISIBLE);
			if(showGroupCheckboxes) {
				ItemTag tag = new ItemTag(groupPosition, 0, true);
				holder.checkBox.setTag(tag);
				holder.checkBox.setChecked(item.checked);
			}
			
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		/**
		 * Acts only if either visibility changes. It resets checked flags to the given value for
		 * each level being shown, then redraws.
		 */
		public void setCheckboxesVisible(boolean show, boolean headers, boolean checked) {
			if(showChildCheckboxes != show || showGroupCheckboxes != headers) {
				showChildCheckboxes = show;
				showGroupCheckboxes = headers;
				if(show) {
					for(List<SettingItem> list : children)
						for(SettingItem s : list)
							s.checked = checked;
				}
				if(headers)
					for(GroupItem g : groups)
						g.checked = checked;
				notifyDataSetChanged();
			}
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// isPressed filters out setChecked calls made while binding recycled rows, so only
			// real taps change the model.
			if(buttonView.isPressed()) {
				ItemTag tag = (ItemTag)buttonView.getTag();
				List<SettingItem> items = children.get(tag.groupIndex);
				// A header tap sets the header and all of its children to the new state.
				if(tag.isHeader) {
					groups.get(tag.groupIndex).checked = isChecked;
					for(SettingItem i : items)
						i.checked = isChecked;
				} else {
					items.get(tag.childIndex).checked = isChecked;
					// Checking any child checks its header. Unchecking clears the header only when
					// no child is still checked. For example, if two of three children are
					// unchecked, unchecking the third clears the header.
					if(isChecked)
						groups.get(tag.groupIndex).checked = true;
					else {
						boolean allUncheck = true;
						for(int i = 0; allUncheck && i < items.size(); i++)
							allUncheck = !items.get(i).checked;
						if(allUncheck)
							groups.get(tag.groupIndex).checked = false;
					}
				}
				notifyDataSetChanged();
			}
		}
	}
}
