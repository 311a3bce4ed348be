/*
 * Lets a teacher pick one of their classes for score entry within the school given by the schoolid
 * extra. The teachClass array in the stored user info JSON is filtered, grouped by school and
 * narrowed to that school. It is then regrouped by subject into expandable sections shown by
 * ClassSectionAdapter. Tapping a class row stores it in selected and looks up a saved
 * XSTTestSession for its class and subject. The bottom bar then either resumes that session or
 * starts a new entry, and onResume repeats the lookup for the same selection.
 */
package net.torvonia.app.xstapp.interactive.scoreinput;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.ClassAddTeacherActivity;
import net.torvonia.app.xstapp.model.XSTTestSession;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * One click handler serves the bottom bar, the join and call buttons and every class row; rows are
 * told apart by their TeachClass tag, the rest by view id.
 */
public class ClassSelectActivity extends CenterTitleActivity implements View.OnClickListener {
    private RecyclerView listView;
    private String schoolId;
    /**
     * Filled by buildSections before the adapter is built from it; stays empty when the school has
     * no usable classes.
     */
    private List<SubjectSection> sections=new ArrayList<SubjectSection>();
    /**
     * Compared by reference when binding rows, so it must be one of the objects held in sections.
     */
    private TeachClass selected=null;
    private TextView statusText;
    private ClassSectionAdapter adapter;
    /**
     * Null when no saved entry exists for the selected class and subject.
     */
    private XSTTestSession session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_select);
        // A missing or non-numeric value makes parseInt in loadClasses throw, which ends in the
        // empty layout.
        schoolId=getIntent().getStringExtra("schoolid");
        setupToolbar();
        setToolbarTitle("选择班级");
        findViewById(R.id.layoutbottom).setOnClickListener(this);
        findViewById(R.id.join).setOnClickListener(this);
        findViewById(R.id.call).setOnClickListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView=(RecyclerView)findViewById(R.id.list);
        loadClasses(XSTApp.instance.getUserInfoJson());
        findViewById(R.id.layoutbottom).setOnClickListener(this);
        statusText=(TextView)findViewById(R.id.text);
    }

    private void loadClasses(String json){
        Timber.d(json);
        JSONObject root= null;
        try {
            root = new JSONObject(json);
            // A missing teachClass array gives null here; the resulting exception is caught below
            // and the empty layout is shown.
            JSONArray teachClassJson=root.optJSONArray("teachClass");
            List<TeachClass> teachClassList=new ArrayList<TeachClass>();
            for(int i=0;i<teachClassJson.length();i++){
                TeachClass item=new TeachClass(teachClassJson.getJSONObject(i));
                // optInt and optString give 0 and an empty string for missing fields, so rows
                // without a subject name or class id are dropped.
                if(item.subjectName.length()>0&&item.classId!=0) {
                    teachClassList.add(item);
                }
            }
            // Groups the classes by school; only the group for the requested school is used.
            Map<Integer,List<TeachClass>> classGroupList=new HashMap<Integer,List<TeachClass>>();
            for(TeachClass item:teachClassList){
                if(!classGroupList.containsKey(item.schoolId)){
                    classGroupList.put(item.schoolId,new ArrayList<TeachClass>());
                }
                classGroupList.get(item.schoolId).add(item);
            }
            Timber.d("schoolId:%s",schoolId);
            // Boxing to Integer matches the map's keys; for example, schoolid "12" finds the group
            // stored under key 12.
            Integer schoolIdInt=Integer.parseInt(schoolId);
            if(classGroupList.containsKey(schoolIdInt)){
                buildSections(classGroupList.get(schoolIdInt));
            }
            adapter=new ClassSectionAdapter(sections);
            adapter.setExpandCollapseListener(new com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter.ExpandCollapseListener() {
                // Rebinds the parent row so its arrow visibility follows the holder's new expanded
                // state.
                @Override
                public void onListItemExpanded(int flatPosition) {
                    adapter.notifyItemChanged(flatPosition);
                }

                @Override
                public void onListItemCollapsed(int flatPosition) {
                    adapter.notifyItemChanged(flatPosition);
                }
            });
            listView.setAdapter(adapter);
            // The empty layout is shown when no class matched the school or the data could not be
            // read; loadClasses runs once per onCreate.
            if(sections.size()==0){
                findViewById(R.id.emptylayout).setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // Any parse failure, including a bad schoolid, shows the empty layout instead of the
            // list.
            e.printStackTrace();
            findViewById(R.id.emptylayout).setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }
    private void buildSections(List<TeachClass> classList){
        // Regroups the school's classes by subjectId, one section per subject; each group holds at
        // least one class, so get(0) below always has an element.
        Map<Integer,List<TeachClass>> schoolGroupList=new HashMap<Integer,List<TeachClass>>();
        for(TeachClass item:classList){
            if(!schoolGroupList.containsKey(item.subjectId)){
                schoolGroupList.put(item.subjectId,new ArrayList<TeachClass>());
            }
            schoolGroupList.get(item.subjectId).add(item);
        }
        boolean haveExpand=false;
        // HashMap iteration order decides the section order and which section comes first.
        for(List<TeachClass> subjectClass:schoolGroupList.values()){
            Timber.d("subjectclasssize:%d",subjectClass.size());
            SubjectSection section=new SubjectSection();
            section.classes.addAll(subjectClass);
            section.schoolName=subjectClass.get(0).schoolName;
            section.schoolId=subjectClass.get(0).schoolId;
            section.subjectId=subjectClass.get(0).subjectId;
            section.subjectName=subjectClass.get(0).subjectName;
            // Only the first section gets expanded set. This flag only controls the school name
            // line in bindSectionViewHolder, while the library's own expansion comes from
            // isInitiallyExpanded.
            if(!haveExpand){
                section.expanded=true;
                haveExpand=true;
            }
            sections.add(section);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the session lookup for the current selection on return, so the bottom bar
        // matches the session stored now.
        if(selected!=null){
            selectClass(selected);
        }
    }

    @Override
    public void onClick(final View v) {
        // Class rows carry their TeachClass as tag; refreshing the whole list moves the check mark
        // to the new row.
        if(v.getTag() instanceof TeachClass) {
            TeachClass item=(TeachClass)v.getTag();
            selectClass(item);
            adapter.notifyDataSetChanged();
        }
        if(v.getId()==R.id.join){
           Intent intent=new Intent(this, ClassAddTeacherActivity.class);
            // This screen is finished before the join screen starts, so the user does not come
            // back to it.
            finish();
            startActivity(intent);
        }else if(v.getId()==R.id.call){
            Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:400-000-0000"));
            ContextCompat.checkSelfPermission(this, Intent.ACTION_CALL);
            startActivity(callIntent);
        } else if(v.getId()==R.id.layoutbottom){
            if(selected==null){
                Toast.makeText(this,"请先选择班级",Toast.LENGTH_SHORT).show();
            }else{
                //如果已经录入了，继续
                if(session!=null){
                    // Resumes the saved session by its id.
                    ScoreInputActivity.start(session.getId(),this);
                }else{
                    // Classes whose sysSubjectId is 13 go through InputTypeActivity to choose the
                    // score type; all others go straight to score settings with type 3, both
                    // carrying the class JSON.
                    if(selected.sysSubjectId==13){
                        Intent intent=new Intent(this, InputTypeActivity.class);
                        intent.putExtra("info", selected.json.toString());
                        startActivity(intent);
                    }else{
                        ScoreSettingActivity.start(3,selected.json.toString(),this);
                    }
                }
            }
        }
    }

    private void selectClass(TeachClass item){
        selected=item;
        // The lookup result decides the bottom bar's label and background color.
        session= XSTTestSession.findByClassAndSubject(selected.classId,selected.subjectId);
        if(session==null){
            statusText.setText("下一步");
            findViewById(R.id.layoutbottom).setBackgroundColor(getResources().getColor(R.color.colorAccent));
        }else{
            // The resume label joins the session's class name, subject name and test type name.
            statusText.setText(String.format("继续录入(%s%s%s)",session.className,session.subjectName,session.testTypeName));
            findViewById(R.id.layoutbottom).setBackgroundColor(0xff69a95b);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_scorehistory, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()== android.R.id.home){
            finish();
            return true;
        }else if(item.getItemId()==R.id.action_history){
            startActivity(new Intent(this, ScoreInputHistoryActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Read once from its JSON row; the JSON is kept whole so it can be passed on to the next
     * screens.
     */
    class TeachClass {
        public final int classId;
        public final int schoolId;
        public final int subjectId;
        public final int sysSubjectId;
        public final String className;
        public final String schoolName;
        public final String subjectName;
        public final JSONObject json;
        public TeachClass(JSONObject json){
            this.json=json;
            classId=json.optInt("classId");
            schoolId=json.optInt("schoolId");
            subjectId=json.optInt("subjectId");
            sysSubjectId=json.optInt("sysSubjectId");
            className=json.optString("className");
            schoolName=json.optString("schoolName");
            subjectName=json.optString("subjectName");
        }
    }

    /**
     * One section per subject within the chosen school; its classes are the child rows.
     */
    class SubjectSection implements com.bignerdranch.expandablerecyclerview.Model.ParentListItem {
        public String schoolName;
        public int subjectId;
        public String subjectName;
        public int schoolId;
        public boolean expanded=false;
        public final List<TeachClass> classes=new ArrayList<TeachClass>();
        @Override
        public List<?> getChildItemList() {
            return classes;
        }

        @Override
        public boolean isInitiallyExpanded() {
            // Every section reports itself expanded at first, regardless of the expanded field.
            return true;
        }
    }

    /**
     * Flat positions count section rows and class rows together in display order.
     */
    private class ClassSectionAdapter extends com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter{

        @Override
        public com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder onCreateParentViewHolder(ViewGroup parent) {
            return createSectionViewHolder(parent);
        }

        @Override
        public void onBindChildViewHolder(com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder holder, int flatPosition, Object child) {
            bindClassViewHolder((ClassItemViewHolder)holder,flatPosition,child);
        }

        @Override
        public void onBindParentViewHolder(com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder sectionHolder, int flatPosition, com.bignerdranch.expandablerecyclerview.Model.ParentListItem section) {
            bindSectionViewHolder((SectionViewHolder)sectionHolder, flatPosition, section);
        }

        @Override
        public com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder onCreateChildViewHolder(ViewGroup parent) {
            return createClassViewHolder(parent);
        }

        public ClassSectionAdapter(@NonNull List<? extends com.bignerdranch.expandablerecyclerview.Model.ParentListItem> sections) {
            super(sections);
        }

        public SectionViewHolder createSectionViewHolder(ViewGroup parent){
            View view= LayoutInflater.from(ClassSelectActivity.this).inflate(R.layout.pvh_section,parent,false);
            return new SectionViewHolder(view);
        }

        public ClassItemViewHolder createClassViewHolder(ViewGroup parent){
            View view=LayoutInflater.from(ClassSelectActivity.this).inflate(R.layout.pvh_textcontent,parent,false);
            // Each class row reports clicks to the activity's onClick, which reads the tag set at
            // bind time.
            view.setOnClickListener(ClassSelectActivity.this);
            return new ClassItemViewHolder(view);
        }

        public void bindSectionViewHolder(SectionViewHolder holder, int position, com.bignerdranch.expandablerecyclerview.Model.ParentListItem section){
            SubjectSection item=(SubjectSection)section;
            holder.titleView.setText(item.subjectName);
            // The school name line only appears for a section with expanded set.
            if (item.expanded) {
                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.subjectView.setText(item.schoolName);
            }else{
                holder.contentLayout.setVisibility(View.GONE);
            }
            Timber.d("%s",holder.isExpanded());
            // The arrow is hidden while the library holds the section open and shown when it is
            // collapsed.
            if(holder.isExpanded()){
                holder.arrowView.setVisibility(View.GONE);
            }else{
                holder.arrowView.setVisibility(View.VISIBLE);
            }
        }

        public void bindClassViewHolder(final ClassItemViewHolder holder, int flatPosition, Object obj) {
            TeachClass item=(TeachClass)obj;
            holder.itemView.setTag(item);
            holder.titleView.setText(item.className);

            // Only the selected class shows the check mark; rebinding a recycled row clears it for
            // every other class.
            if(item==selected){
                holder.checkView.setVisibility(View.VISIBLE);
            }else{
                holder.checkView.setVisibility(View.GONE);
            }
        }
    }
    class SectionViewHolder extends com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder {
        public final TextView titleView;
        public final TextView subjectView;
        public final View contentLayout;
        public final ImageView arrowView;
        public SectionViewHolder(View itemView) {
            super(itemView);
            titleView=(TextView)itemView.findViewById(R.id.textView);
            contentLayout=itemView.findViewById(R.id.schoollayout);
            subjectView=(TextView)itemView.findViewById(R.id.schoolName);
            arrowView=(ImageView)itemView.findViewById(R.id.imageView);
        }
    }
    class ClassItemViewHolder extends com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder {

        public final TextView titleView;
        public final ImageView checkView;

        public ClassItemViewHolder(View itemView) {
            super(itemView);
            titleView=(TextView)itemView.findViewById(R.id.textView);
            checkView=(ImageView)itemView.findViewById(R.id.imageView);
        }
    }
}
