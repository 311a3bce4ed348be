/*
 * Groups cloud disks under one named tab, shown as a parent row that an expandable list opens by
 * default. setChildCheckState pushes the tab's check flag down to its disks, and getChildItemList
 * returns the disks sorted by numeric class id.
 */
package net.torvonia.app.xstapp.model.clouddisk;

import android.support.annotation.Nullable;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CloudTab implements ParentListItem {

	public String name;
	public ArrayList<CloudDisk> cloudDiskList;
	public int panType = 2;

	public boolean isChecked = false;

	public void toggle() {
		isChecked = !isChecked;
	}

	// 设置所有子项的选中状态，cloudDisk 对应的班级除外
	public void setChildCheckState(boolean isChecked, @Nullable CloudDisk cloudDisk) {
		this.isChecked = isChecked;
		if (cloudDiskList != null) {
			for (CloudDisk children : cloudDiskList) {
				// Every disk sharing the given disk's classId keeps its current state. The given
				// disk's classId must not be null.
				if(cloudDisk != null && cloudDisk.classId.equals(children.classId))
					continue;
				children.isChecked = isChecked;
			}
		}
	}
	
	@Override
	public List<?> getChildItemList() {
		if(cloudDiskList != null) {
			Collections.sort(cloudDiskList, new Comparator<CloudDisk>() {

				@Override
				public int compare(CloudDisk lhs, CloudDisk rhs) {
					// Sorts in place by numeric value, so ids "10" and "9" order as 9 then 10,
					// unlike string order. Every classId must parse as an integer.
					return Integer.parseInt(lhs.classId) - Integer.parseInt(rhs.classId);
				}
				
			});
		}
		if(cloudDiskList == null)
			cloudDiskList = new ArrayList<CloudDisk>();
		return cloudDiskList;
	}

	@Override
	public boolean isInitiallyExpanded() {
		return true;
	}

}
