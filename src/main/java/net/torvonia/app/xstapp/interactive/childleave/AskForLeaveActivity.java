/*
 * Lets the user pick a start and an end date-time for a leave request and shows both as text in
 * the "yyyy-MM-dd HH:mm" format. Tapping either row sets pickingTarget and opens a dialog whose
 * date and time pickers start at that end's stored millis. Confirming writes the chosen value back
 * to fromMillis or toMillis and redraws both labels. Both values begin at the activity's creation
 * time, and the labels need dateFormat and both TextViews set in onCreate before updateDateLabels
 * first runs.
 */
package net.torvonia.app.xstapp.interactive.childleave;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;

/**
 * 类描述：请假
 */
public class AskForLeaveActivity extends CenterTitleActivity implements View.OnClickListener ,DatePicker.OnDateChangedListener{
    private SimpleDateFormat dateFormat;
    private TextView dateFromView;
    private TextView dateToView;
    /**
     * Which end the open dialog edits: 1 for the start, 2 for the end. The confirm handler and
     * showDatePicker treat every value other than 2 as the start.
     */
    private int pickingTarget;

    /**
     * Epoch milliseconds of the start, changed only by the dialog's confirm handler and shown
     * through updateDateLabels.
     */
    private long fromMillis=System.currentTimeMillis();
    private long toMillis=System.currentTimeMillis();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_for_leave);
        setupToolbar();
        setToolbarTitle("请假");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.layoutdatefrom).setOnClickListener(this);
        findViewById(R.id.layoutdateto).setOnClickListener(this);
        dateFromView = (TextView) findViewById(R.id.datefrom);
        dateToView = (TextView) findViewById(R.id.dateto);

        // updateDateLabels formats with this, so it has to be set before the call below.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        updateDateLabels();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Formats both stored instants in the device's default time zone, so a start at 9:05 in the
     * morning shows its date followed by "09:05".
     */
    private void updateDateLabels() {
        dateFromView.setText(dateFormat.format(new Date(fromMillis)));
        dateToView.setText(dateFormat.format(new Date(toMillis)));
    }

    /**
     * Registered through DatePicker.init in showDatePicker; the chosen date is read from the
     * picker only when the dialog is confirmed.
     */
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        //nothing to do
    }

    /**
     * Builds an alert dialog around the date and time pickers. The caller sets the pickers'
     * starting values and then shows the builder.
     */
    private class DateTimeDialog {
        public DatePicker datePicker;
        public TimePicker timePicker;
        public AlertDialog.Builder builder;

        public DateTimeDialog(Context context) {
            builder = new AlertDialog.Builder(context,R.style.AlertDialogCustom);
            View pickerView = LayoutInflater.from(context).inflate(R.layout.dialog_datepicker, null);
            datePicker = (DatePicker) pickerView.findViewById(R.id.datePicker);
            timePicker = (TimePicker) pickerView.findViewById(R.id.timePicker);
            builder.setView(pickerView);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Starts from the current moment and overwrites the year, month, day, hour and
                    // minute, so seconds and milliseconds keep the current clock's values.
                    // DatePicker and Calendar both count months from 0, so the month passes
                    // through unchanged.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, datePicker.getYear());
                    calendar.set(Calendar.MONTH, datePicker.getMonth());
                    calendar.set(Calendar.DATE, datePicker.getDayOfMonth());
                    calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                    calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                    if (pickingTarget == 2) {
                        toMillis = calendar.getTime().getTime();
                    } else {
                        fromMillis = calendar.getTime().getTime();
                    }
                    // Redraws both labels before closing the dialog.
                    updateDateLabels();
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Records the target before opening the dialog, because showDatePicker and the confirm handler
     * both read pickingTarget.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.layoutdatefrom:
                pickingTarget = 1;
                showDatePicker();
                break;
            case R.id.layoutdateto:
                pickingTarget = 2;
                showDatePicker();
                break;
            default:
                break;
        }
    }

    /**
     * Seeds the pickers from the target's stored millis, so reopening a row shows its last chosen
     * value; with pickingTarget 2 and toMillis at 18:30, the time picker opens at hour 18, minute
     * 30.
     */
    private void showDatePicker(){
        DateTimeDialog dialog = new DateTimeDialog(this);
        Calendar calendar = Calendar.getInstance();
        if(pickingTarget == 2){
            calendar.setTime(new Date(toMillis));
        }else{
            calendar.setTime(new Date(fromMillis));
        }
        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DATE);
        dialog.datePicker.init(year, monthOfYear, dayOfMonth, this);
        dialog.timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        dialog.timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        dialog.builder.show();
    }

}
