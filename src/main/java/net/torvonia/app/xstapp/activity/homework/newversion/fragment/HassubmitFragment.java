/*
 * Shows the students who have submitted a homework, newest submission first. When attached to a
 * SubmitActivity it reads workId and classId from its arguments and registers a listener. Each
 * time the activity delivers submission data as a JSON array, the fragment parses it into
 * TopStudent objects, sorts them by finish timestamp and builds a new adapter. The adapter reads
 * the shared students field to draw each row, with an avatar from the student's local contact and
 * a formatted finish time. The adapter is attached only if onCreateView has already set up the
 * list view.
 */
package net.torvonia.app.xstapp.activity.homework.newversion.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.homework.newversion.SubmitActivity;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.homework.TopStudent;
import net.torvonia.app.xstapp.utils.CommonUtils;

public class HassubmitFragment extends Fragment {
    HassubmitAdapter adapter;
    /**
     * Replaced, not updated, on every data callback; the adapter reads it directly, so it must
     * hold the current list whenever the adapter is asked for rows.
     */
    ArrayList<TopStudent> students = new ArrayList<>();
    String workId;
    String classId;
    ListView listView;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SubmitActivity){
            SubmitActivity submitActivity=(SubmitActivity)context;
            // The fragment must be created with an arguments Bundle, since getArguments() returns
            // null otherwise and this line would throw.
            workId=getArguments().getString("workId");
            classId=getArguments().getString("classId");
            submitActivity.addOnSubmitDataListener(new SubmitActivity.OnSubmitDataListener() {
                @Override
                public void onSubmitData(String data) {
                    loadStudents(data);
                }
            });
        }
    }

    private void loadStudents(String data){
        Gson gson = new Gson();
        // Gson returns null for empty input, so the null check below turns that case into an empty
        // list.
        students=gson.fromJson(data,new com.google.gson.reflect.TypeToken<ArrayList<TopStudent>>(){}.getType());
        if (students==null){
            students=new ArrayList<>();
        }
        // Sorts in descending order because the comparator compares the second item to the first:
        // timestamps 1700 and 1800 put 1800 first. Each finishTimeTimestamp must be a numeric
        // string, or Long.parseLong throws NumberFormatException.
        Collections.sort(students, new Comparator<TopStudent>() {
            @Override
            public int compare(TopStudent studentJson, TopStudent t1) {
                long i1= Long.parseLong(studentJson.finishTimeTimestamp);
                long i2=Long.parseLong(t1.finishTimeTimestamp);
                return Long.compare(i2, i1);
            }
        });
        // A new adapter per load makes the list redraw from the new students list.
        adapter=new HassubmitAdapter();
        if (listView!=null){
            listView.setAdapter(adapter);
        }
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_hassubmit,null,false);
        listView=(ListView)view.findViewById(R.id.listView);
        return view;
    }

    /**
     * Display uses finishTime through CommonUtils.parseDate, while sorting uses the separate
     * finishTimeTimestamp field. The pattern yields month-day and 24-hour time, such as "03-15
     * 09:30".
     */
    String formatTime(String timestamp){
        Date date=CommonUtils.parseDate(timestamp);
        SimpleDateFormat dateFormat=new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        return dateFormat.format(date);
    }

    class HassubmitAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return students.size();
        }

        @Override
        public Object getItem(int i) {
            return students.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            SubmitViewHolder submitViewHolder;
            // Reuses the recycled row and its tagged holder, so findViewById runs only when a row
            // is first inflated.
            if (view==null){
                view= LayoutInflater.from(getContext()).inflate(R.layout.item_submit,null,false);
                submitViewHolder=new SubmitViewHolder(view);
                view.setTag(submitViewHolder);
            }else {
                submitViewHolder=(SubmitViewHolder)view.getTag();
            }
            TopStudent student=students.get(i);
            // Falls back to the default photo both when no contact matches user_Id and when the
            // contact has an empty image URL.
            XSTContact contact= XSTContact.findContact(student.user_Id);
            if (contact!=null){
                if (TextUtils.isEmpty(contact.imageUrl)){
                    Picasso.with(getContext())
                            .load(R.drawable.defphoto)
                            .into(submitViewHolder.avatar);
                }else {
                    Picasso.with(getContext())
                            .load(contact.imageUrl)
                            .into(submitViewHolder.avatar);
                }
            }else {
                Picasso.with(getContext())
                        .load(R.drawable.defphoto)
                        .into(submitViewHolder.avatar);
            }
            // The row name is the student name with a fixed suffix appended.
            submitViewHolder.name.setText(student.studentName+"家长");
            submitViewHolder.submitTime.setText(formatTime(student.finishTime));
            return view;
        }
    }

    /**
     * Extends RecyclerView.ViewHolder but serves only to hold a ListView row's view references
     * through setTag/getTag.
     */
    class SubmitViewHolder extends RecyclerView.ViewHolder{
        ImageView avatar;
        TextView submitTime;
        TextView name;
        public SubmitViewHolder(View itemView) {
            super(itemView);
            avatar=(ImageView)itemView.findViewById(R.id.image);
            submitTime=(TextView)itemView.findViewById(R.id.submit_time);
            name=(TextView)itemView.findViewById(R.id.name);
        }
    }
}
