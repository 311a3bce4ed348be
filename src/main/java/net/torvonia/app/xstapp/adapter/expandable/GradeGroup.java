/*
 * Names one school-and-grade group in the class list; equality and hash use only schoolId and
 * gradeId, so groups with the same pair but different names or header flag are equal.
 */
package net.torvonia.app.xstapp.adapter.expandable;

public class GradeGroup {
    public boolean header = false;
    public int schoolId;
    public int gradeId;
    public String gradeName;
    public String schoolName;


    @Override
    public boolean equals(Object o) {
        if(o instanceof GradeGroup){
            GradeGroup another=(GradeGroup) o;
            return another.schoolId==schoolId&&another.gradeId==gradeId;
        }else{
            return false;
        }
    }

    @Override
    public int hashCode() {
        return 31 * schoolId + gradeId;
    }
}
