/*
 * Binds a list of homework classes to check boxes, one per class. The adapter holds the caller's
 * list, so each click changes the class object in place through toggle() and then tells the
 * optional listener which class changed.
 */
package net.torvonia.app.xstapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.model.homework.Local_HomeworkClass;

/**
 * 布置作业时某学科下的班级网格，每个班级一个勾选框；点一下切换该班级的 isChecked
 */
public class GroupContentAdapter extends BaseAdapter {

    public interface OnClassSelectListener {
        void onClassSelect(Local_HomeworkClass homeworkClass);
    }

    private final Context context;
    private final ArrayList<Local_HomeworkClass> classes;
    private OnClassSelectListener listener;

    public GroupContentAdapter(Context context, ArrayList<Local_HomeworkClass> classes) {
        this.context = context;
        this.classes = classes;
    }

    public void setOnClassSelectListener(OnClassSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return classes.size();
    }

    @Override
    public Object getItem(int position) {
        return classes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout's root must be a CheckBox, because both a recycled view and a new one are
        // cast to it.
        CheckBox checkBox = convertView != null ? (CheckBox) convertView
                : (CheckBox) View.inflate(context, R.layout.item_homework_class, null);
        final Local_HomeworkClass homeworkClass = classes.get(position);
        checkBox.setText(homeworkClass.className);
        // Set before the click listener is replaced; setChecked does not fire an OnClickListener,
        // so rebinding a row never toggles the model.
        checkBox.setChecked(homeworkClass.isChecked);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle() runs before the listener, so the listener sees the class after the
                // change.
                homeworkClass.toggle();
                if (listener != null) {
                    listener.onClassSelect(homeworkClass);
                }
            }
        });
        return checkBox;
    }
}
