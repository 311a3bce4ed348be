/*
 * Backs an expandable list where each group is a school-and-grade pair and its children are that
 * grade's classes. Children are found in a map under the key "schoolId_gradeId" built from the
 * group. Group rows show the school and grade names and an arrow that turns with the expanded
 * state, and a school header only where the grade changes. Child rows show the class logo and head
 * teacher, plus a button whose look and click action depend on the class's userFlag. Button clicks
 * go to a ClassActionListener that may be set at any time.
 */
package net.torvonia.app.xstapp.adapter.expandable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.model.remoteRenZhiClass;
import net.torvonia.app.xstapp.utils.CommonUtils;

public class ClassExpandableAdapter extends BaseExpandableListAdapter {
    /**
     * Group rows and child rows share this holder type; group rows fill only indicator, groupName,
     * gradeName and schoolLayout, and child rows fill the rest.
     */
    public static class ClassViewHolder{
        public TextView className;
        public Button joinButton;
        public TextView teacherName;
        public ImageView avatar;
        public TextView headTeacher;


        public ImageView indicator;
        public TextView groupName;
        public TextView gradeName;


        public View schoolLayout;
    }

    private Context context;
    /**
     * Keyed like "12_3" for school 12, grade 3; every group must have an entry here, or counting
     * or reading its children throws.
     */
    private HashMap<String, ArrayList<remoteRenZhiClass>> childrenMap;
    private ArrayList<GradeGroup> groups;
    ClassActionListener listener;
    Drawable expandedArrow;
    Drawable collapsedArrow;

    public ClassExpandableAdapter(Context context, ArrayList<GradeGroup> groups, HashMap<String, ArrayList<remoteRenZhiClass>> childrenMap) {
        super();
        // A null group list becomes empty, but childrenMap is kept as given.
        this.groups = groups == null ? new ArrayList<GradeGroup>() : groups;
        this.childrenMap = childrenMap;
        this.context = context;
        // Both arrows are loaded once here and shared by all group rows.
        expandedArrow = context.getResources().getDrawable(R.drawable.ic_arrow_gray_bottom);
        collapsedArrow = context.getResources().getDrawable(R.drawable.ic_arrow_gray_right);
    }


    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int i) {
        GradeGroup gradeGroup = groups.get(i);
        return childrenMap.get(String.valueOf(gradeGroup.schoolId) + "_" + String.valueOf(gradeGroup.gradeId)).size();
    }

    @Override
    public Object getGroup(int i) {
        return groups.get(i);
    }

    @Override
    public Object getChild(int i, int i2) {
        GradeGroup gradeGroup = groups.get(i);
        return childrenMap.get(String.valueOf(gradeGroup.schoolId) + "_" + String.valueOf(gradeGroup.gradeId)).get(i2);
    }

    @Override
    public long getGroupId(int i) {
        return i;
    }

    @Override
    public long getChildId(int i, int i2) {
        // The child id joins the digits of both indexes as text, e.g. group 2, child 5 gives "25",
        // which is 25.
        return Long.parseLong(""+i+i2);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }


    @Override
    public View getGroupView(int groupPos, boolean b, View view, ViewGroup viewGroup) {
        final GradeGroup gradeGroup = groups.get(groupPos);

        ClassViewHolder holder;
        // The holder is stored as the view's tag, so recycled rows skip the findViewById calls.
        if(view == null) {
            holder = new ClassViewHolder();
            view =  View.inflate(context,R.layout.addteacher_parent_view,null);
            holder.groupName = (TextView)view.findViewById(R.id.c_item_groupname);
            holder.indicator = (ImageView)view.findViewById(R.id.indicator);
            holder.gradeName = (TextView)view.findViewById(R.id.gradeName);
            holder.schoolLayout = view.findViewById(R.id.layout_school);
            view.setTag(holder);

        }else {
            holder = (ClassViewHolder)view.getTag();
        }

        holder.groupName.setText(gradeGroup.schoolName);
        holder.gradeName.setText(gradeGroup.gradeName);
        // An empty grade name is replaced by a fixed placeholder message.
        if(TextUtils.isEmpty(gradeGroup.gradeName)){
            holder.gradeName.setText("只是测试版不显示年级名字，正式版的正常");
        }
        // b is the group's expanded state and picks the down or right arrow.
        holder.indicator.setImageDrawable(b?expandedArrow:collapsedArrow);


        holder.schoolLayout.setEnabled(false);
        // Only gradeId is compared with the previous group; e.g. gradeIds 3, 3, 4 show the header
        // on groups 0 and 2 and hide it on group 1. Both branches set visibility because rows are
        // recycled.
        if(groupPos==0 || gradeGroup.gradeId!=groups.get(groupPos-1).gradeId){
            holder.schoolLayout.setVisibility(View.VISIBLE);
        }else{
            holder.schoolLayout.setVisibility(View.GONE);
        }

       return view;
    }


    @Override
    public View getChildView(int groupPos, int childPos, boolean b, View view, ViewGroup viewGroup) {
        GradeGroup gradeGroup = groups.get(groupPos);
        // This uses the same key as getChildrenCount, so the child index stays in range.
        final remoteRenZhiClass classInfo = childrenMap.get(String.valueOf(gradeGroup.schoolId) + "_" + String.valueOf(gradeGroup.gradeId)).get(childPos);

        final ClassViewHolder holder;
        if(view == null) {
            holder = new ClassViewHolder();
            view = View.inflate(context, R.layout.classlist_addteacher_listitem, null);
            holder.className = (TextView)view.findViewById(R.id.c_item_groupname);
            holder.avatar = (ImageView)view.findViewById(R.id.c_item_avater);
            holder.teacherName = (TextView)view.findViewById(R.id.c_addteacher_tname);
            holder.headTeacher = (TextView)view.findViewById(R.id.c_addteacher_lbbanzhu);
            holder.joinButton = (Button)view.findViewById(R.id.c_addteacher_renke);
            view.setTag(holder);
        } else {
            holder = (ClassViewHolder)view.getTag();
        }

        holder.className.setText(classInfo.className);
        // A blank logo falls back to the default class icon.
        if(CommonUtils.isBlank(classInfo.classLogo)){
            Picasso.with(context).load(R.drawable.ic_classico).into(holder.avatar);
        }else {
            Picasso.with(context).load(classInfo.classLogo).into(holder.avatar);
        }
        if(TextUtils.isEmpty(classInfo.headTeacher)){
            holder.teacherName.setText("暂无班主任");
        }else {
            holder.teacherName.setText(classInfo.headTeacher);
        }
        // userFlag bits 2 or 4 mark a class the user has already joined
        if(((classInfo.userFlag & 2) == 2) || ((classInfo.userFlag & 4) == 4) || ((classInfo.userFlag & 12) == 12)) {
            // Taken when, e.g., userFlag is 6 (bit 2 set) or 12 (bit 4 set); a flag of 8 or 1 goes
            // to the join branch.
            holder.joinButton.setBackgroundDrawable(resources().getDrawable(R.drawable.btn_addteacher_));
            ColorStateList csl = resources().getColorStateList(R.color.color_gray);
            holder.joinButton.setTextColor(csl);
            holder.joinButton.setText("已加入");
            holder.joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is read at click time, so one set after binding still gets
                    // clicks; the ids are passed as strings and className fills the fourth
                    // parameter.
                    if(listener != null)
                        listener.onJoinedClassClick(holder,""+classInfo.schoolId, ""+classInfo.classId,classInfo.className,classInfo);
                }
            });
        } else {
            // Text, colour and background are all reset here, because a recycled row may still
            // show the joined look.
            holder.joinButton.setText("加入");
            holder.joinButton.setTextColor(resources().getColor(R.color.titlebar));
            holder.joinButton.setBackgroundDrawable(resources().getDrawable(R.drawable.radius_yellow_white));
            holder.joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The user type is always 1 here, and schoolId is passed as an int.
                    if(listener != null)
                        listener.onJoinClick(holder,classInfo,1,classInfo.schoolId);
                }
            });
        }
        return view;
    }

    @Override
    public int getGroupType(int i) {
        GradeGroup group = groups.get(i);
        // Header groups are type 0 and others type 1; both values stay below getGroupTypeCount,
        // which the list needs when it reuses views by type.
        return group.header?0:1;
    }
    @Override
    public int getGroupTypeCount() {
        return 2;
    }
    @Override
    public boolean isChildSelectable(int i, int i2) {
        // Children cannot be selected; their only action is the join button.
        return false;
    }

    Resources resources() {
        return context.getResources();
    }

    /**
     * This may be null, in which case button clicks do nothing.
     */
    public void setListener(ClassActionListener listener) {
        this.listener = listener;
    }



    public interface ClassActionListener{
        void onJoinedClassClick(ClassViewHolder vh,String schoolId, String classId,String apollo_classkey,remoteRenZhiClass classInfo);
        void onJoinClick(ClassViewHolder vh, remoteRenZhiClass classInfo,int userType, int schoolId);
    }
}
