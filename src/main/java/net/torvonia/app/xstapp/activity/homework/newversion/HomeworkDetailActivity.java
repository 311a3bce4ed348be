/*
 * Shows a day's homework as a list, in one of four modes picked by the "type" intent extra: modes
 * 1 and 3 show a student's subjects, each with a submit button, and modes 2 and 4 show a teacher's
 * homework for a day, with a submission-statistics row per class. onCreate reads the extras, and
 * loadData sets the toolbar title and, for modes 3 and 4, starts the request. The request
 * callbacks parse JSON into subjectList or teacherList, copy it into a sorted filtered list and
 * attach a new HomeworkAdapter. The adapter reads the same type field and filtered list, so that
 * list is filled before any adapter is created. Submitting posts studentId with the work id and
 * sets result 1025.
 */
package net.torvonia.app.xstapp.activity.homework.newversion;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.ImageViewActivity;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.manager.FileDownloader;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_StudentClassInfo;
import net.torvonia.app.xstapp.model.XSTFile;
import net.torvonia.app.xstapp.model.homework.HomeworkDayForTeacher;
import net.torvonia.app.xstapp.model.homework.HomeworkFile;
import net.torvonia.app.xstapp.model.homework.HomeworkSubject;
import net.torvonia.app.xstapp.model.homework.PublishHomeworkClass;
import net.torvonia.app.xstapp.ui.FileItemView;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.ui.TipDialog;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeworkDetailActivity extends CenterTitleActivity {

    RecyclerView recyclerView;
    HomeworkAdapter adapter;
    ArrayList<HomeworkSubject> subjectList;
    ArrayList<HomeworkDayForTeacher> teacherList;
    /**
     * Sorted copy of subjectList; the adapter reads this list, never subjectList, for modes 1 and
     * 3.
     */
    ArrayList<HomeworkSubject> filteredSubjects;
    /**
     * Teacher rows shown in modes 2 and 4: the entries whose workId matches, or every entry when
     * none match, sorted by dateTimestamp.
     */
    ArrayList<HomeworkDayForTeacher> filteredTeachers;
    /**
     * Set only in modes 3 and 4; in mode 4 it narrows the teacher rows to one piece of work.
     */
    String workId;
    /**
     * Taken from the intent in mode 1 and derived from the stored user info in mode 3; it is sent
     * with every submission.
     */
    String studentId;
    /**
     * Sent as the "date" parameter of the day request and passed on to NewSubmitActivity.
     */
    String timestamp;
    /**
     * Created once and then reused by every parent request.
     */
    Dialog loadingDialog;
    /**
     * While empty, showSubjectHomework fills it from the first parsed subject's date; once set,
     * that method leaves the title alone.
     */
    String dateTitle;
    String homeworkContent;  //直接传递过来的内容 底部有提交按钮的。
    /**
     * Kept as a string and parsed to an int only when it is matched against the user's classes.
     */
    String classId;
    int type=0; // 1、3 学生作业（可提交） 2、4 老师当天的作业
    /**
     * type is read before loadData because loadData branches on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework_detail);

        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        timestamp=getIntent().getStringExtra("timestamp");
        homeworkContent=getIntent().getStringExtra("homework_content");
        type=getIntent().getIntExtra("type",0);
        loadData();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setFocusable(false);

        // Mode 2 requests its data here and mode 1 renders the JSON it was given; modes 3 and 4
        // already started their requests inside loadData.
        if(type==2){
            requestDayHomework();
        }else if(type == 1){
            showSubjectHomework(homeworkContent);
        }
    }

    /**
     * Sets the toolbar title for each mode and, for modes 3 and 4, also reads the extra ids and
     * starts loading.
     */
    void loadData(){
        if(type == 2){
            type=2;
            dateTitle= CommonUtils.formatTimestamp(""+timestamp,false);
            // Keeps only the text after the year character. If that character is missing, indexOf
            // gives -1, so the substring starts at 0 and the whole string is kept.
            dateTitle=dateTitle.substring(dateTitle.indexOf("年")+1);
            setToolbarTitle(dateTitle);
        }else if(type == 1){
            studentId=getIntent().getStringExtra("studentId");
            // formatDate reads fixed character positions, so the "date" extra has to be shaped
            // like yyyy-MM-dd.
            setToolbarTitle(formatDate(getIntent().getStringExtra("date")));
        }else if(type == 3){
            workId=getIntent().getStringExtra("workId");
            timestamp=getIntent().getStringExtra("timestamp");
            classId=getIntent().getStringExtra("classid");
            // With no timestamp the title is left empty here; showSubjectHomework then fills it
            // from the first subject's date.
            if(!TextUtils.isEmpty(timestamp)) {
                dateTitle = CommonUtils.formatTimestamp("" + timestamp, false);
                dateTitle = dateTitle.substring(dateTitle.indexOf("年") + 1);
                setToolbarTitle(dateTitle);
            }
            requestParentHomework();
        }else if(type == 4){
            workId=getIntent().getStringExtra("workId");
            timestamp=getIntent().getStringExtra("timestamp");
            classId=getIntent().getStringExtra("classid");
            // Unlike mode 3, mode 4 formats the timestamp without first checking that it is empty.
            dateTitle = CommonUtils.formatTimestamp("" + timestamp, false);
            dateTitle = dateTitle.substring(dateTitle.indexOf("年") + 1);
            setToolbarTitle(dateTitle);
            loadDayHomework();
        }
    }

    void loadDayHomework(){  //老师 这一天的作业
        requestDayHomework();
    }

    /**
     * Finds the studentId for classId and, if none is found, shows a toast asking the user to
     * verify a parent identity and closes the screen. Otherwise it posts workId and studentId, and
     * on success passes the "data" field to showSubjectHomework as a JSON array string.
     */
    void requestParentHomework(){
        resolveStudentId();
        if(TextUtils.isEmpty(studentId)){
            Toast.makeText(this,"请去认证身份中认证家长身份",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        HashMap<String,Object> params=new HashMap<>();
        params.put("workId",workId);
        params.put("studentId",studentId);
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
        XSTApp.instance.getRequestManager().sendRequest("POST", ApiUrls.getHomeworkOneUrl, params, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String message, JSONObject resultData, int nextpage) {
                // The dialog is dismissed before the branch, so it closes on failure as well as on
                // success.
                loadingDialog.dismiss();
                if (success) {
                    showSubjectHomework(resultData.optString("data"));
                } else {
                    Toast.makeText(HomeworkDetailActivity.this, "" + message, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Parses the stored user-info JSON into CurrentInfo and scans its studentClass entries that
     * have a non-blank className. The first entry whose classId equals classId parsed as an int
     * supplies studentId. If no entry matches, or classId is null, studentId keeps its previous
     * value.
     */
    void resolveStudentId(){
        CurrentInfo currentInfo = new Gson().fromJson(XSTApp.instance.getUserInfoJson(),
                new TypeToken<CurrentInfo>() {
                }.getType());
        if (currentInfo != null) {
            if(currentInfo.studentClass!=null&&currentInfo.studentClass.size()>0) {
                for (CurrentInfo_StudentClassInfo item : currentInfo.studentClass) {
                    if (!CommonUtils.isBlank(item.className)) {
                        if (classId != null && Integer.parseInt(classId) == item.classId) {
                            studentId = item.studentId + "";
                            break;
                        }
                    }
                }
            }
        }
    }
    /**
     * Posts timestamp as "date"; each call opens its own loading dialog, which the callback closes
     * in both outcomes.
     */
    void requestDayHomework(){
        HashMap<String,Object> params=new HashMap<>();
        params.put("date",timestamp);
        final Dialog dialog=CommonUtils.showLoading(this);
        XSTApp.instance.getRequestManager().sendRequest("POST", ApiUrls.searchHomeworkByDayUrl, params, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String message, JSONObject resultData, int nextpage) {
                dialog.dismiss();
                if(success){
                    showTeacherHomework(resultData.optString("data"));
                }else{
                    Toast.makeText(HomeworkDetailActivity.this,""+message,Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Expects an array of objects, each with a "subjectList" field that holds a JSON array of
     * HomeworkSubject, and flattens all of them into one list. For example, two objects with 2 and
     * 3 subjects give 5 rows. An empty array returns before anything is cleared, so rows already
     * shown stay on screen.
     */
    void showSubjectHomework(String jsonResult){
        try{
            JSONArray array=new JSONArray(jsonResult);
            if(array.length()==0){
                return;
            }
            if(subjectList==null){
                subjectList=new ArrayList<>();
            }else{
                subjectList.clear();
            }
            if(filteredSubjects==null){
                filteredSubjects=new ArrayList<>();
            }else{
                filteredSubjects.clear();
            }

            Gson g=new Gson();
            for(int i=0;i<array.length();i++){
                JSONObject object=array.optJSONObject(i);
                String str=object.optString("subjectList");
                ArrayList<HomeworkSubject> subList=g.fromJson(str,new TypeToken<ArrayList<HomeworkSubject>>(){
                }.getType());
                subjectList.addAll(subList);
                // The size check is on the growing subjectList, so the title comes from the first
                // subject parsed and is never set again once dateTitle is filled.
                if(TextUtils.isEmpty(dateTitle)&&subjectList.size()>0){
                    dateTitle=formatDate(subList.get(0).date);
                    setToolbarTitle(dateTitle);
                }
            }
            filteredSubjects.addAll(subjectList);
            // Sorts ascending by each subject's parsed date; subjectList keeps the order it
            // arrived in.
            Collections.sort(filteredSubjects, new Comparator<HomeworkSubject>() {
                @Override
                public int compare(HomeworkSubject o1, HomeworkSubject o2) {
                    return CommonUtils.parseDate(o1.date).compareTo(CommonUtils.parseDate(o2.date));
                }
            });
            // A new adapter is attached on every load instead of notifying the old one.
            adapter=new HomeworkAdapter();
            recyclerView.setAdapter(adapter);
        }catch (JSONException e1){
            e1.printStackTrace();
        }
    }
    /**
     * Deserializes the whole array into teacherList, narrows it by workId and sorts the result. As
     * in showSubjectHomework, an empty array returns early and leaves the current rows in place.
     */
    void showTeacherHomework(String jsonResult){
        try{
            JSONArray array=new JSONArray(jsonResult);
            if(array.length()==0){
                return;
            }
            if(teacherList==null){
                teacherList=new ArrayList<>();
            }else{
                teacherList.clear();
            }
            if(filteredTeachers==null){
                filteredTeachers=new ArrayList<>();
            }else{
                filteredTeachers.clear();
            }

            Gson g=new Gson();
            // Gson returns a new list here, so the teacherList cleared above is replaced, not
            // refilled.
            teacherList=g.fromJson(jsonResult,new TypeToken<ArrayList<HomeworkDayForTeacher>>(){
            }.getType());
            for (HomeworkDayForTeacher teacher:teacherList){
                // In mode 2 workId is never set, so nothing matches here and the fallback below
                // shows every entry.
                if(!TextUtils.isEmpty(workId)&&workId.equals(teacher.workId)){
                    filteredTeachers.add(teacher);
                }
            }
            // Falls back to every entry when no entry matched workId.
            if(filteredTeachers.size()==0){
                filteredTeachers.addAll(teacherList);
            }
            // Sorts ascending by dateTimestamp, parsed as a long, with the difference cast to int.
            Collections.sort(filteredTeachers, new Comparator<HomeworkDayForTeacher>() {
                @Override
                public int compare(HomeworkDayForTeacher lhs, HomeworkDayForTeacher rhs) {
                    return (int)(Long.parseLong(lhs.dateTimestamp)-Long.parseLong(rhs.dateTimestamp));
                }
            });
            adapter=new HomeworkAdapter();
            recyclerView.setAdapter(adapter);
        }catch (JSONException e1){
            e1.printStackTrace();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen.
        if(item.getItemId()==android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A single view type inflated from item_hdadapter. Which list it reads and how rows are bound
     * depend on the outer type field.
     */
    class HomeworkAdapter extends RecyclerView.Adapter{
        Context context=HomeworkDetailActivity.this;
        HomeworkDetailActivity activity;
        public HomeworkAdapter(){
            activity=HomeworkDetailActivity.this;
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((HomeworkViewHolder)holder,position);
        }
        /**
         * Holds one row's views. The file, image and class containers are filled again on each
         * bind.
         */
        public class HomeworkViewHolder extends RecyclerView.ViewHolder{
            TextView  nameView;      //学科名称
            TextView  submitButton;  //提交按钮
            TextView  contentView;   //作业内容
            LinearLayout fileLayout; //文件区域
            LinearLayout imageLayout; //图片区域

            LinearLayout classLayout; //班级提交统计区域。
            public HomeworkViewHolder(View v){
                super(v);
                nameView=(TextView)v.findViewById(R.id.txt_hw_subjectname);
                submitButton=(TextView)v.findViewById(R.id.txt_submit);
                contentView=(TextView)v.findViewById(R.id.txt_hw_content);
                fileLayout=(LinearLayout)v.findViewById(R.id.ll_cf);
                imageLayout=(LinearLayout)v.findViewById(R.id.ll_img);
                classLayout=(LinearLayout)v.findViewById(R.id.ll_submitclass);
            }
        }
        public HomeworkViewHolder createHolder(ViewGroup parent,int viewType){
            // Inflated with a null parent, so the root view gets no layout params from the
            // RecyclerView.
            View view = LayoutInflater.from(activity).inflate(R.layout.item_hdadapter, null, false);
            return new HomeworkViewHolder(view);
        }

        /**
         * Shared by every FileItemView in the list. A file already downloaded opens at once;
         * otherwise it downloads, refreshing the view on each progress update and on completion,
         * then opens on success or shows a download-failed toast.
         */
        FileItemView.FileItemListener fileItemListener = new FileItemView.FileItemListener() {
            @Override
            public void onActionClick(final FileItemView view) {
                if (view.file.state==XSTFile.STATE_DLSUCCESSL){
                    XSTApp.instance.getNotifier().openFile(view.file, activity);
                }else{
                    FileDownloader.getInstance().download(view.file, new FileDownloader.DownloadListener() {
                        @Override
                        public void onProgress(XSTFile file, long downloadSize, long totalSize) {
                            view.refresh();
                        }

                        @Override
                        public void onComplete(boolean success, @NonNull XSTFile file,
                                               @Nullable Exception exception) {
                            view.refresh();
                            if (success) {
                                XSTApp.instance.getNotifier().openFile(view.file, activity);
                            } else {
                                Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }

            @Override
            public void onFileClick(FileItemView view) {

            }
        };
        /**
         * Clears the file and image containers first: recycled holders still carry the views of
         * the row they showed before, and new views would otherwise pile up.
         */
        public void bindHolder(HomeworkViewHolder holder,int pos){
            holder.fileLayout.removeAllViews();
            holder.imageLayout.removeAllViews();
            if(type==2||type==4){
                final HomeworkDayForTeacher item=filteredTeachers.get(pos);
                if(TextUtils.isEmpty(item.subjectName)){
                    holder.nameView.setText(null);
                }else{
                    holder.nameView.setText(item.subjectName+"作业");
                }
                holder.contentView.setText(item.content);
                // Only teacher rows clear and fill the class container; student rows never add to
                // it.
                holder.classLayout.removeAllViews();
                if(item.files!=null){
                    for(HomeworkFile file:item.files){
                        // fileType 1 becomes an image thumbnail and 2 becomes a file row; any
                        // other value is skipped.
                        if(Integer.parseInt(file.fileType)==1){     //图片类型
                            addImageView(holder,file);
                        }else if(Integer.parseInt(file.fileType)==2){
                            addFileView(holder,file);
                        }
                    }
                }

                // Adds one clickable statistics row per class the work was published to.
                if(item.classes!=null){
                    for(PublishHomeworkClass item_class:item.classes){
                        addClassStat(holder,item_class,item,item.subjectName);
                    }
                }

            }else if(type==1||type==3){  //学生作业啊。
                final HomeworkSubject homeworkSubject=filteredSubjects.get(pos);
                // The submit button is shown only for student rows.
                holder.submitButton.setVisibility(View.VISIBLE);
                if(TextUtils.isEmpty(homeworkSubject.subjectName)){
                    holder.nameView.setText(null);
                }else{
                    holder.nameView.setText(homeworkSubject.subjectName+"作业");
                }
                holder.contentView.setText(homeworkSubject.content);
                if(homeworkSubject.fileList!=null) {
                    for (HomeworkFile file : homeworkSubject.fileList) {
                        if (Integer.parseInt(file.fileType) == 1) {     //图片类型
                            addImageView(holder, file);
                        } else if (Integer.parseInt(file.fileType) == 2) {
                            addFileView(holder, file);
                        }
                    }
                }
                // A non-empty finishTime that is not the placeholder value on this line counts as
                // submitted: the button turns gray, reads "submitted" and is disabled.
                if(!TextUtils.isEmpty(homeworkSubject.finishTime)&&!homeworkSubject.finishTime.equals("0001-01-01T00:00:00")){
                    holder.submitButton.setBackgroundResource(R.drawable.radius_gray);
                    holder.submitButton.setText("已提交");
                    holder.submitButton.setEnabled(false);
                }else{
                    holder.submitButton.setText("提交作业");
                    holder.submitButton.setBackgroundResource(R.drawable.radius_yellowbtn_pressed);
                    holder.submitButton.setEnabled(true);
                    // The request takes a list of work ids, so this row's single workId is wrapped
                    // in a one-element list.
                    holder.submitButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArrayList<String> homeworkId = new ArrayList<String>();
                            homeworkId.add(homeworkSubject.workId);
                            confirmSubmit((TextView) v, homeworkId,homeworkSubject.subjectName);
                        }
                    });
                }
            }
        }

        /**
         * 再次确认
         */
        void confirmSubmit(final TextView view, final ArrayList<String> homeworkId, String subjectName){
            // Only the positive button submits; the negative button just closes the dialog.
            TipDialog.Builder builder=CommonUtils.createConfirmDialog(activity, "确定", "取消", new CommonUtils.DialogCallback() {
                @Override
                public void onPositiveClick(DialogInterface dialog, int which) {
                    submitHomework(view, homeworkId);
                }

                @Override
                public void onNegativeClick(DialogInterface dialog, int which) {

                }
            });
            // The message puts the subject name and the current time into a confirmation prompt.
            builder.setMessage(String.format("今天%s作业完成了吗？\n请记录这个光荣时刻%s",subjectName,CommonUtils.nowTime()));
            builder.setTitle("提交作业");
            builder.show();
        }
        /**
         * Posts studentId with the workIds list. On success it updates the clicked button in
         * place, making it gray, "submitted" and disabled, without rebinding the row.
         */
        void submitHomework(final TextView view, ArrayList<String> homeworkId) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("studentId", studentId);
            params.put("workIds", homeworkId);
            XSTApp.instance.getRequestManager().sendRequest("POST", ApiUrls.postHomeworkUrl, params, new ApiClient.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(boolean success, String message, JSONObject resultData, int nextpage) {
                    if (success) {
                        // Result code 1025 goes back to any activity that started this one for a
                        // result.
                        activity.setResult(1025);
                        Toast.makeText(activity, "提交成功", Toast.LENGTH_SHORT).show();
                        view.setBackgroundResource(R.drawable.radius_gray);
                        view.setText("已提交");
                        view.setEnabled(false);
                    } else {
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        @Override
        public int getItemCount() {
            // The count comes from the filtered list that matches the mode; an unknown type gives
            // an empty list.
            switch(type){
                case 1:return filteredSubjects.size();
                case 2:return filteredTeachers.size();
                case 3:return filteredSubjects.size();
                case 4:return filteredTeachers.size();
            }
            return 0;
        }

        /**
         * fileContent holds the JSON of an XSTFile. If it fails to parse, the stack trace is
         * printed and no view is added.
         */
        void addFileView(HomeworkViewHolder vh,HomeworkFile item){
            try {
                XSTFile file = XSTFile.findAndCreateByJson(new JSONObject(item.fileContent));
                FileItemView fv = new FileItemView(activity);
                fv.setup(file);
                fv.setMode(FileItemView.DisplayMode.Detail);
                fv.setListener(fileItemListener);
                vh.fileLayout.addView(fv);
            }catch (JSONException e1){
                e1.printStackTrace();
            }
        }
        /**
         * Reuses the image-picker item layout with its delete button hidden, and shows a 300x300
         * pixel thumbnail with small margins. Picasso loads the image only when the URL is
         * non-empty. A tap opens ImageViewActivity with the URL and an empty Point.
         */
        void addImageView(HomeworkViewHolder vh,final HomeworkFile file){
            View itemView= View.inflate(context,R.layout.item_imageselect,null);
            ImageView imageView=(ImageView)itemView.findViewById(R.id.imageView);
            View btn=itemView.findViewById(R.id.del);
            btn.setVisibility(View.GONE);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(300,
                    300);
            lp.leftMargin = 10;
            lp.topMargin = 5;
            lp.bottomMargin = 5;
            imageView.setLayoutParams(lp);
            if(!TextUtils.isEmpty(file.fileUrl)){
                Picasso.with(context).load(file.fileUrl).fit().centerCrop().into(imageView);
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageViewActivity.start(activity, file.fileUrl, new Point());
                }
            });
            vh.imageLayout.addView(itemView);
        }

        void addClassStat(HomeworkViewHolder vh,final PublishHomeworkClass item_class,final HomeworkDayForTeacher work,final String subjectName){
            View view= LayoutInflater.from(context).inflate(R.layout.groupitem_contact,null,false);
            TextView nameView=(TextView)view.findViewById(R.id.contact_schoolname);
            // The label is the class name followed by "submission statistics", with two leading
            // spaces.
            nameView.setText("  "+item_class.className+"提交统计");
            nameView.setTextSize(16);
            // A tap opens NewSubmitActivity with the class id, subject name, workId, timestamp and
            // the work's toString() as "content".
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(context,NewSubmitActivity.class);
                    intent.putExtra("classid",item_class.classId);
                    intent.putExtra("subject_name",subjectName);
                    intent.putExtra("workId",work.workId);
                    intent.putExtra("timestamp",timestamp);
                    intent.putExtra("content",work.toString());
                    startActivity(intent);
                }
            });
            vh.classLayout.addView(view);
        }
    }


    /**
     * Takes characters 5–6 as the month and 8–9 as the day, so a yyyy-MM-dd string becomes MM月dd日
     * with any leading zeros kept. The input needs at least 10 characters.
     */
    String formatDate(String str){
        //取 yyyy-MM-dd 中的月和日
        return str.substring(5, 7) + "月" + str.substring(8, 10) + "日";
    }
}
