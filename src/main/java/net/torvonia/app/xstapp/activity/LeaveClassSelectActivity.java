/*
 * Lets a user pick one of the classes they teach and returns its id and name to the caller.
 * onCreate parses the stored user-info JSON with Gson and collects the taught classes with a
 * nonzero id. It preselects either the class passed in or the first one, then binds them to a
 * checkbox list; with no classes the screen closes at once. ClassAdapter's listener keeps at most
 * one class checked by clearing all flags before setting the tapped one. The done action turns the
 * checked class into the result intent.
 */
package net.torvonia.app.xstapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_TeachClassInfo;

public class LeaveClassSelectActivity extends CenterTitleActivity {

  private List<CurrentInfo_TeachClassInfo> classes;
  public LeaveClassSelectActivity(){
    classes=new ArrayList<>();
  }

  /**
   * request comes back to the caller in onActivityResult. A null or empty selectedClassId means
   * the first class is preselected.
   */
  public static void start(Activity context, int request, @Nullable String selectedClassId){
    Intent intent=new Intent(context,LeaveClassSelectActivity.class);
    intent.putExtra("selectedClassId",selectedClassId);
    context.startActivityForResult(intent, request);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_leave_class_select);
    setupToolbar();
    setToolbarTitle("班级列表");
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    Gson gson=new Gson();
    CurrentInfo currentInfo=gson.fromJson(XSTApp.instance.getUserInfoJson(),new TypeToken<CurrentInfo>(){}.getType());
    if (currentInfo.teachClass!=null&&currentInfo.teachClass.size()>0){
      for (CurrentInfo_TeachClassInfo info:currentInfo.teachClass){
        // Entries with classId 0 are dropped, and contains relies on the class's equals to skip
        // repeats.
        if (info.classId!=0&&!classes.contains(info)) classes.add(info);
      }

      String selectedClassId = getIntent().getStringExtra("selectedClassId");
      if (TextUtils.isEmpty(selectedClassId)&&classes!=null&&classes.size()>0){
        //单选
        classes.get(0).isChecked=true;
      }
      // The passed id is compared as text with each classId, so only a matching class ends up
      // checked; an id that matches none leaves all unchecked.
      if (!TextUtils.isEmpty(selectedClassId)){
        for (CurrentInfo_TeachClassInfo info:classes){
          info.isChecked=selectedClassId.equals(String.valueOf(info.classId));
        }
      }

      RecyclerView recyclerView=(RecyclerView)findViewById(R.id.recycler);
      recyclerView.setLayoutManager(new LinearLayoutManager(this));
      recyclerView.setItemAnimator(new DefaultItemAnimator());
      recyclerView.setAdapter(new ClassAdapter());
    }else {
      // Closing without setResult leaves the caller with RESULT_CANCELED.
      finish();
    }
  }

  /**
   * 确定班级选择
   * @return 是否有选中的节点
   */
  private boolean applySelection(){
    Intent intent=new Intent();
    boolean anyChecked=false;
    // Selection is single, but if several were checked each would overwrite the extras, and the
    // last in list order would win.
    for (CurrentInfo_TeachClassInfo classInfo:classes){
      if (!classInfo.isChecked)continue;
      anyChecked=true;
      intent.putExtra("classId",String.valueOf(classInfo.classId));
      intent.putExtra("className",classInfo.className);
    }
    // No result is set when nothing is checked; the caller then shows a prompt and keeps this
    // screen open.
    if (anyChecked) setResult(Activity.RESULT_OK,intent);
    return anyChecked;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_cs,menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId()==android.R.id.home){
      finish();
      return true;
    }else if (item.getItemId()==R.id.action_done) {
      //完成选择班级
      if (applySelection()) {
        finish();
      } else {
        Toast.makeText(this, "请选择一个班级", Toast.LENGTH_SHORT).show();
      }
    }
    return super.onOptionsItemSelected(item);
  }

  class ClassViewHolder extends RecyclerView.ViewHolder{

    CheckBox checkBox;

    ClassViewHolder(View itemView) {
      super(itemView);
      checkBox=(CheckBox)itemView.findViewById(R.id.childBox);
    }
  }

  private class ClassAdapter extends RecyclerView.Adapter{

    /**
     * One listener is shared by all rows. It clears every class, then applies the new state to the
     * tapped one, so checking a row unchecks the others and unchecking it leaves none.
     * notifyDataSetChanged redraws the rows that lost their check.
     */
    CompoundButton.OnCheckedChangeListener checkedListener=new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object o=buttonView.getTag();
        if (o instanceof CurrentInfo_TeachClassInfo){
          for (CurrentInfo_TeachClassInfo classInfo:classes){
            classInfo.isChecked=false;
          }
          ((CurrentInfo_TeachClassInfo) o).isChecked=isChecked;
        }
        notifyDataSetChanged();
      }
    };

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      bindHolder((ClassViewHolder)holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createHolder(parent,viewType);
    }

    public ClassViewHolder createHolder(ViewGroup parent, int type) {
      View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_child,parent,false);
      return new ClassViewHolder(view);
    }

    public void bindHolder(ClassViewHolder holder, int position) {
      CurrentInfo_TeachClassInfo info=classes.get(position);
      // The listener is detached before setChecked, so binding a recycled row does not fire it and
      // wipe the selection.
      holder.checkBox.setOnCheckedChangeListener(null);
      holder.checkBox.setChecked(info.isChecked);
      holder.checkBox.setText(info.className);
      // The tag lets the shared listener find which class the checkbox belongs to.
      holder.checkBox.setTag(info);
      holder.checkBox.setOnCheckedChangeListener(checkedListener);
    }

    @Override
    public int getItemCount() {
      if (classes==null)return 0;
      return classes.size();
    }
  }
}
