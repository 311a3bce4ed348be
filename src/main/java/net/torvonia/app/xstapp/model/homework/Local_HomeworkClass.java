/*
 * Holds one class that can be checked when assigning homework; identity is the class id plus
 * school id.
 */
package net.torvonia.app.xstapp.model.homework;

import java.io.Serializable;

public class Local_HomeworkClass implements Serializable {
	public int classId;
	public String className;
	public String teacherid;
	// 不是接口返回的数据
	public boolean isChecked = false;
	public String schoolName;
	public int schoolId;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Local_HomeworkClass))
			return false;
		Local_HomeworkClass c = (Local_HomeworkClass) o;
		// Only classId and schoolId are compared, so the same class id in two schools gives two
		// distinct classes.
		if (c.classId == this.classId && c.schoolId == this.schoolId)
			return true;
		return false;
	}

	/**
	 * Flips only this class; the parent subject's check state is recomputed by
	 * isHomeworkClassAllChecked.
	 */
	public void toggle() {
		this.isChecked = !this.isChecked;
	}
}
