/*
 * Groups the homework receipts of one class under its name and id.
 */
package net.torvonia.app.xstapp.model.homework;

import java.io.Serializable;
import java.util.ArrayList;

public class HomeworkReceiveList implements Serializable {
	public String className;
	public String class_Id;
	public ArrayList<HomeworkReceive> studentList;
}
