/*
 * Works out which class members have not submitted a homework, and lets the user remind them or
 * their teacher. When data arrives from SubmitActivity, it starts from every contact in the class
 * group for classId and removes each user_Id found in the submission JSON. What is left, held in
 * unsubmittedIds, drives both the list adapter and the two reminder methods. remindTeachers sends
 * an SMS notice naming the class teacher and the customer ids of the unsubmitted contacts.
 * remindParents sends a message to the unsubmitted ids directly. Both reminders act on whatever
 * the latest data callback produced.
 */
package net.torvonia.app.xstapp.activity.homework.newversion.fragment;

import android.app.Dialog;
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
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.homework.newversion.SubmitActivity;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_TeachClassInfo;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NosubmitFragment extends Fragment {
    NosubmitAdapter adapter;
    String workId;
    String classId;
    /**
     * Stays null until the first data callback; afterwards the same list instance is reused.
     */
    List<String> unsubmittedIds;
    /**
     * Filled only inside remindTeachers and sent with the SMS request.
     */
    ArrayList<String> customerIds=new ArrayList<>();
    ListView listView;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SubmitActivity){
            // Requires arguments to have been set on the fragment, as getArguments() would
            // otherwise be null.
            workId=getArguments().getString("workId");
            classId=getArguments().getString("classId");
            SubmitActivity submitActivity=(SubmitActivity)context;
            submitActivity.addOnSubmitDataListener(new SubmitActivity.OnSubmitDataListener() {
                @Override
                public void onSubmitData(String data) {
                    loadSubmitted(data);
                }
            });
        }
    }

    private void loadSubmitted(String data){
        try {
            // Null or empty data is read as an empty array, so every class contact counts as
            // unsubmitted.
            JSONArray jsonArray=new JSONArray(TextUtils.isEmpty(data)?"[]":data);
            List<XSTContact> classContacts= XSTContact.findContacts(classId,XSTContact.Type_ClassGroup);
            // The list is created once and reused across callbacks. It is cleared before contacts
            // are added.
            if (unsubmittedIds==null){
                unsubmittedIds=new ArrayList<>();
            }else {
                unsubmittedIds.clear();
            }
            if (classContacts!=null){
                for (XSTContact contact:classContacts){
                    unsubmittedIds.add(contact.userId);
                }
            }

            //班级联系人去掉已提交的,剩下的即为未提交
            for (int i=0;i<jsonArray.length();i++){
                // Each element is taken as a string and parsed again as an object; an element that
                // is not a JSON object throws and ends the loop.
                JSONObject random=new JSONObject(jsonArray.optString(i));
                // remove(Object) drops only the first equal id, and ids not in the class are
                // ignored: class [a, b, c] with submitted user_Ids [b, x] leaves [a, c].
                unsubmittedIds.remove(random.optString("user_Id"));
            }


            adapter=new NosubmitAdapter();
            listView.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_nosubmit,null,false);
        listView=(ListView)view.findViewById(R.id.listView);
        return view;
    }

    public void remindTeachers(String workId,String content,String homeworkTitle){
        // The dialog is dismissed in the callback whether or not the request succeeds.
        final Dialog loadingDialog=CommonUtils.showLoading(getContext());
        ArrayList<String> sttIds=new ArrayList<>();
        Gson gson = new Gson();
        // The class teacher is taken from the logged-in user's info stored as JSON.
        CurrentInfo info=gson.fromJson(XSTApp.instance.getUserInfoJson(),new com.google.gson.reflect.TypeToken<CurrentInfo>(){}.getType());
        for (CurrentInfo_TeachClassInfo teachClassInfo:info.teachClass){
            // classId is a string, so the numeric classId of each teaching entry is turned into a
            // string to compare. Only the first match is taken; with no match sttIds stays empty.
            if (classId.equals(teachClassInfo.classId+"")){
                sttIds.add(teachClassInfo.teacherId);
                break;
            }
        }
        // customerIds is rebuilt here from every unsubmitted id that has a local contact.
        customerIds.clear();
        // Unsubmitted ids with no local contact are skipped, so customerIds can be shorter than
        // unsubmittedIds.
        if (unsubmittedIds!=null){
            for (String userId:unsubmittedIds){
                XSTContact contact=XSTContact.findContact(userId);
                if (contact!=null){
                    customerIds.add(contact.customerId);
                }
            }
        }
        XSTApp.instance.getRequestManager().sendSmsNotice(sttIds, customerIds, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean isSuccess, String error, JSONObject result, int requestId) {
                loadingDialog.dismiss();
                if (isSuccess){
                    // Records when the last SMS reminder succeeded; nothing is stored on failure.
                    XSTApp.instance.setLastSms(System.currentTimeMillis());
                    Toast.makeText(getContext(), "提醒成功", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(getContext(), "提醒失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void remindParents(String url,String workId,String homeworkTitle){
        // The message title embeds the homework title.
        String title="您孩子的"+homeworkTitle+"作业尚未提交,请及时查看处理";
        String messageContent=ApiClient.buildWorkRemainMessage(url, workId, title);
        Gson gson = new Gson();
        CurrentInfo info=gson.fromJson(XSTApp.instance.getUserInfoJson(),new com.google.gson.reflect.TypeToken<CurrentInfo>(){}.getType());
        // Sends to the unsubmitted user ids themselves, using the school id from the stored user
        // info.
        XSTApp.instance.getRequestManager().sendMessageToAccids(unsubmittedIds, messageContent, "",
                new ApiClient.ResponseCallback<JSONObject>(){
            @Override
            public void onResult(boolean isSuccess, String error, JSONObject result, int requestId) {
                if (isSuccess){
                    Toast.makeText(getContext(),"提醒成功",Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(getContext(),"提醒失败",Toast.LENGTH_SHORT).show();
                }
            }
        },info.getUserSchoolId());
    }

    class NosubmitAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // Reads unsubmittedIds directly, so it counts whatever the latest data callback
            // produced.
            return unsubmittedIds.size();
        }

        @Override
        public Object getItem(int i) {
            return unsubmittedIds.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            NosubmitViewHolder nosubmitViewHolder;
            if (view==null){
                view= LayoutInflater.from(getContext()).inflate(R.layout.item_submit,null,false);
                nosubmitViewHolder=new NosubmitViewHolder(view);
                view.setTag(nosubmitViewHolder);
            }else {
                nosubmitViewHolder=(NosubmitViewHolder)view.getTag();
            }
            String userId=unsubmittedIds.get(i);
            XSTContact contact= XSTContact.findContact(userId);
            if (contact!=null){
                if (TextUtils.isEmpty(contact.imageUrl)){
                    Picasso.with(getContext())
                            .load(R.drawable.defphoto)
                            .into(nosubmitViewHolder.avatar);
                }else {
                    Picasso.with(getContext())
                            .load(contact.imageUrl)
                            .into(nosubmitViewHolder.avatar);
                }
                // Shows the contact name when a contact is found, otherwise a fixed placeholder
                // text with the default photo.
                nosubmitViewHolder.name.setText(contact.name);
            }else {
                Picasso.with(getContext())
                        .load(R.drawable.defphoto)
                        .into(nosubmitViewHolder.avatar);
                nosubmitViewHolder.name.setText("未找到此人");
            }
            return view;
        }
    }

    class NosubmitViewHolder extends RecyclerView.ViewHolder{
        ImageView avatar;
        TextView name;
        public NosubmitViewHolder(View itemView) {
            super(itemView);
            avatar=(ImageView)itemView.findViewById(R.id.image);
            // Reuses the submitted-row layout and hides its time field, since unsubmitted rows
            // have no finish time.
            itemView.findViewById(R.id.submit_time).setVisibility(View.GONE);
            name=(TextView)itemView.findViewById(R.id.name);
        }

    }
}
