/*
 * Represents one class's cloud disk as a parent row of an expandable list and derives its child
 * rows from its files and folders. getChildItemList rebuilds the shared cloudItermList with
 * root-level items only. setupCloudIterm refills the same list with every folder followed by every
 * file, so whichever ran last decides what the list holds. Both methods create missing lists
 * first, so fileList and folderList may start null.
 */
package net.torvonia.app.xstapp.model.clouddisk;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;

import java.util.ArrayList;
import java.util.List;

public class CloudDisk implements ParentListItem {

	public String userId, schoolId, schoolName, classId, totalSize,
			usedSize, fileCount;
	public String className;
	public ArrayList<CloudFile> fileList;
	public ArrayList<CloudFolder> folderList;
	public int panType = 2;

	public boolean isChecked = false;
	public List<CloudIterm> cloudItermList;

	// 只返回根目录（父级编号为0）下的文件和文件夹
	@Override
	public List<?> getChildItemList() {
		if (fileList == null)
			fileList = new ArrayList<CloudFile>();
		if (folderList == null)
			folderList = new ArrayList<CloudFolder>();
		if (cloudItermList == null)
			cloudItermList = new ArrayList<CloudIterm>();
		else
			cloudItermList.clear();
		
		// Root files are added before root folders.
		for(CloudFile file : fileList) {
			if(isRootId(file.folderID))
				cloudItermList.add(file);
		}
		
		for(CloudFolder folder : folderList) {
			if(isRootId(folder.pid))
				cloudItermList.add(folder);
		}
		
		return cloudItermList;
	}

	// 未设置父级编号时视为根目录
	private static boolean isRootId(String id) {
		// Null, an empty string and "0" all count as root. Any other id must parse as an integer,
		// otherwise parseInt throws NumberFormatException.
		return id == null || id.length() == 0 || Integer.parseInt(id) == 0;
	}

	@Override
	public boolean isInitiallyExpanded() {
		return false;
	}

	public void setPanType(int panType) {
		this.panType = panType;
	}

	public void toggle() {
		isChecked = !isChecked;
	}

	/**
	 * Only files receive the flag; folders are left untouched.
	 */
	public void setChildCheckState(boolean isChecked) {
		this.isChecked = isChecked;
		if (fileList != null) {
			for (CloudFile children : fileList)
				children.isChecked = isChecked;
		}
	}
	
	public void setupCloudIterm() {
		if (fileList == null)
			fileList = new ArrayList<CloudFile>();
		if (folderList == null)
			folderList = new ArrayList<CloudFolder>();
		if (cloudItermList == null)
			cloudItermList = new ArrayList<CloudIterm>();
		else
			cloudItermList.clear();
		cloudItermList.addAll(folderList);
		cloudItermList.addAll(fileList);
	}

}
