/*
 * Lets a teacher compose homework and hands it to HassavedHomeworkActivity for preview and
 * publishing. onCreate calls loadSubjects, fills the subject spinner and shows the first subject's
 * classes in the grid; picking another subject swaps the grid. Each picked image is saved as a
 * file and recorded twice, in the images array and as a thumbnail view, index for index. preview
 * turns the checked classes, content and images into two JSON strings, and a publish result from
 * the preview page is passed back to this page's caller.
 */
package net.torvonia.app.xstapp.activity.homework;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.BaseActivity;
import net.torvonia.app.xstapp.activity.homework.newversion.HassavedHomeworkActivity;
import net.torvonia.app.xstapp.adapter.GroupContentAdapter;
import net.torvonia.app.xstapp.model.homework.Local_HomeworkClass;
import net.torvonia.app.xstapp.model.homework.Local_SubjectHomework;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.ListViewHeights;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 布置作业：选学科和班级，写作业内容，添加图片，再交给作业预览页（HassavedHomeworkActivity）
 * 上传图片并发布。本页的学科和班级来自 intent（subjectName、subjectId、classIds、classNames，
 * 班级默认全选）；新版的 EditHomeworkActivity 换成老师在该校任教的学科和班级。
 */
public class SetHomeworkActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    /**
     * Request codes that let onActivityResult tell image picks apart from returns from the preview
     * page.
     */
    private static final int REQUEST_IMAGE = 1, REQUEST_PREVIEW = 2;
    /** 预览页发布成功后的结果码 */
    private static final int RESULT_PUBLISHED = 1025;

    /**
     * Filled by loadSubjects, which subclasses override; the spinner position indexes this list,
     * so its order is the order shown.
     */
    protected final ArrayList<Local_SubjectHomework> subjects = new ArrayList<>();
    private Spinner subjectSpinner;
    private GridView classGrid;
    private EditText contentEdit;
    private LinearLayout imageLayout;
    /** 已选图片：{compressPath, width, height}，预览页按它显示和上传 */
    private JSONArray images = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_homework);
        setupToolbar();
        setToolbarTitle("布置作业");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        subjectSpinner = (Spinner) findViewById(R.id.hw_subject);
        classGrid = (GridView) findViewById(R.id.hw_classes);
        contentEdit = (EditText) findViewById(R.id.hw_content);
        imageLayout = (LinearLayout) findViewById(R.id.hw_images);
        findViewById(R.id.hw_add_image).setOnClickListener(this);
        findViewById(R.id.hw_next).setOnClickListener(this);

        // In this class loadSubjects always adds one subject, so the empty case comes from an
        // override that finds nothing; the return stops onCreate before subjects.get(0) would
        // throw on the empty list.
        loadSubjects();
        if (subjects.isEmpty()) {
            Toast.makeText(this, "暂无任教班级", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ArrayList<String> names = new ArrayList<>();
        for (Local_SubjectHomework subject : subjects) {
            names.add(subject.subjectName);
        }
        subjectSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names));
        subjectSpinner.setOnItemSelectedListener(this);
        // Shows the first subject's classes at once, matching the spinner's initial position 0.
        showClasses(subjects.get(0));
    }

    /**
     * 可选的学科和班级：这里只有 intent 带来的一个学科，它的班级都已勾选
     */
    protected void loadSubjects() {
        // Class ids and names arrive as two parallel lists paired by index i; a missing classIds
        // list leaves the subject with no classes.
        Intent intent = getIntent();
        Local_SubjectHomework subject = new Local_SubjectHomework();
        subject.subjectName = intent.getStringExtra("subjectName");
        subject.subjectId = CommonUtils.parseIntSafe(intent.getStringExtra("subjectId"));
        ArrayList<String> classIds = intent.getStringArrayListExtra("classIds");
        ArrayList<String> classNames = intent.getStringArrayListExtra("classNames");
        for (int i = 0; classIds != null && i < classIds.size(); i++) {
            Local_HomeworkClass homeworkClass = new Local_HomeworkClass();
            homeworkClass.classId = CommonUtils.parseIntSafe(classIds.get(i));
            homeworkClass.className = classNames.get(i);
            // Checked by default, so preview sends every class passed in unless the teacher
            // unticks one.
            homeworkClass.isChecked = true;
            subject.homeworkClasses.add(homeworkClass);
        }
        subjects.add(subject);
    }

    private void showClasses(Local_SubjectHomework subject) {
        // The adapter gets the subject's own class list, and preview reads the isChecked flags
        // from that same list.
        classGrid.setAdapter(new GroupContentAdapter(this, subject.homeworkClasses));
        if (subject.homeworkClasses.size() > 0) {
            ListViewHeights.setGridViewHeight(classGrid, 3, 5);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position indexes subjects, because the spinner's names were added in the same order.
        showClasses(subjects.get(position));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.hw_add_image) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_IMAGE);
        } else if (v.getId() == R.id.hw_next) {
            preview();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with a content Uri is handled; a cancelled picker returns without
        // data and is ignored.
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            addImage(data.getData());
        } else if (requestCode == REQUEST_PREVIEW && resultCode == RESULT_PUBLISHED) {
            // The publish result code is passed on to whoever opened this page, and then the page
            // closes.
            setResult(RESULT_PUBLISHED);
            finish();
        }
    }

    private void addImage(Uri uri) {
        Point size = new Point();
        // A null path means the image could not be stored; size is read below as the image's width
        // and height.
        final String path = XSTApp.instance.getNotifier().saveImage(uri, 1024, null, true, size);
        if (path == null) {
            Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
            return;
        }
        final JSONObject image = new JSONObject();
        try {
            image.put("compressPath", path);
            image.put("width", size.x);
            image.put("height", size.y);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON entry and the thumbnail view are appended together, so entry n in images
        // matches child n of imageLayout, which the delete handler relies on.
        images.put(image);
        final View itemView = View.inflate(this, R.layout.item_imageselect, null);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
        Picasso.with(this).load(new File(path)).resize(200, 200).centerCrop().into(imageView);
        itemView.findViewById(R.id.del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 按当前位置删掉这张图
                images.remove(imageLayout.indexOfChild(itemView));
                imageLayout.removeView(itemView);
            }
        });
        imageLayout.addView(itemView);
    }

    /**
     * 勾选的班级和内容（或图片）都不能为空；发布用的作业 JSON 和预览用的数据一起交给预览页
     */
    private void preview() {
        // The selected spinner position picks the subject whose checked classes are sent.
        Local_SubjectHomework subject = subjects.get(subjectSpinner.getSelectedItemPosition());
        String content = contentEdit.getText().toString().trim();
        // One timestamp goes into both JSON objects so they carry the same hw_date.
        long date = System.currentTimeMillis();
        try {
            JSONArray classes = new JSONArray();
            JSONArray classIds = new JSONArray();
            for (Local_HomeworkClass homeworkClass : subject.homeworkClasses) {
                if (homeworkClass.isChecked) {
                    classes.put(new JSONObject().put("class_id", "" + homeworkClass.classId)
                            .put("class_name", homeworkClass.className));
                    classIds.put("" + homeworkClass.classId);
                }
            }
            if (classes.length() == 0) {
                Toast.makeText(this, "请选择班级", Toast.LENGTH_SHORT).show();
                return;
            }
            // Content may be blank when at least one image is attached: blank text with one image
            // passes, blank text with no image stops here.
            if (content.isEmpty() && images.length() == 0) {
                Toast.makeText(this, "请输入作业内容", Toast.LENGTH_SHORT).show();
                return;
            }
            // homework is the publish payload with class ids only; hwData is the preview copy with
            // class names, images and an empty cloud file list.
            JSONObject homework = new JSONObject()
                    .put("subjectId", "" + subject.subjectId)
                    .put("hw_subject_name", subject.subjectName)
                    .put("content", content)
                    .put("classIds", classIds)
                    .put("hw_date", date);
            JSONObject hwData = new JSONObject()
                    .put("hw_date", date)
                    .put("hw_subject_name", subject.subjectName)
                    .put("hw_class", classes)
                    .put("hw_content", content)
                    .put("hw_image", images)
                    .put("hw_cloudfile", new JSONArray());
            Intent intent = new Intent(this, HassavedHomeworkActivity.class);
            intent.putExtra("homework", homework.toString());
            intent.putExtra("json_hwdata", hwData.toString());
            // Started for result so that a published homework comes back as RESULT_PUBLISHED and
            // closes this page too.
            startActivityForResult(intent, REQUEST_PREVIEW);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
