/*
 * Describes one attachment file; its equality compares six descriptive fields together as text.
 */
package net.torvonia.app.xstapp.model.homework;

import java.io.Serializable;

/***
 * 附件附属文件实体
 */
public class FileItem implements Serializable {
	public String fileUrl;
	public String fileName;
	public String fileContent;
	public String fileType;
	public String readTimes;
	public String wordNum;
	public String localPath;

	/**
	 * The six fields are joined in a fixed order and the joined strings compared, with a null
	 * field joining as "null". localPath is left out, so two items that differ only in local path
	 * are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof FileItem) {
			String selfAll = fileContent + fileName + fileType + fileUrl
					+ readTimes + wordNum;
			FileItem fItem = (FileItem) o;
			String otherAll = fItem.fileContent + fItem.fileName
					+ fItem.fileType + fItem.fileUrl + fItem.readTimes
					+ fItem.wordNum;
			return selfAll.equals(otherAll);
		}
		// When o is not a FileItem, including null, Object.equals returns false because o cannot
		// be this object.
		return super.equals(o);
	}
}
