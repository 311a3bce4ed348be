/*
 * Describes a school for the menu feature, compared by schoolId alone while the name and manager
 * flag are ignored.
 */
package net.torvonia.app.xstapp.model.caipu;

public class CaipuSchool {

	public String schoolId; // 学校id
	public String schoolName; // 学校名称
	public boolean isManager = false; // 是否管理员

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CaipuSchool)) {
			return false;
		}
		CaipuSchool c = (CaipuSchool) o;
		// A null schoolId on this object throws NullPointerException.
		return this.schoolId.equals(c.schoolId);
	}
}
