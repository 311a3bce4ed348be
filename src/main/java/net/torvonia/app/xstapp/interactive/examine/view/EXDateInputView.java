package net.torvonia.app.xstapp.interactive.examine.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.torvonia.app.xstapp.R;

import org.json.JSONObject;

public class EXDateInputView extends EXView implements View.OnClickListener, DatePicker.OnDateChangedListener {

    private View container;

    private TextView labelView, dateView;
    /**
     * Stays null until the dialog's confirm button is pressed.
     */
    public Date selectedDate;
    private DateDialog dialog;

    /**
     * One formatter serves both the on-screen text and getValue, so the submitted value always
     * matches what the user sees.
     */
    private SimpleDateFormat formatter;

    public EXDateInputView(Context context, ViewOptions options) {
        super(context, options);
    }

    /**
     * Runs from the EXView constructor, before this class's own field initializers would run. That
     * is why the fields here are assigned in init and declared without initial values.
     */
    @Override
    protected void init() {
        timber.log.Timber.d("format:%s", options.format);
        formatter = new SimpleDateFormat(options.format);

        container = LayoutInflater.from(getContext()).inflate(R.layout.exview_dateinput, null);

        LayoutParams container_lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(container, container_lp);

        container.setOnClickListener(this);

        labelView = (TextView) container.findViewById(R.id.label);
        dateView = (TextView) container.findViewById(R.id.date);

        // A required field gets a red asterisk appended as HTML, which Html.fromHtml then renders.
        String label = options.title;
        if (options.required) {
            label += "<font color=\"#aa2222\">*</font>";
        }

        labelView.setText(Html.fromHtml(label));
    }

    @Override
    public void onClick(View v) {
        if (v == container) {
            showDialog();
        }
    }

    /**
     * Every tap builds a new dialog pre-set to the current date and time, not to an earlier
     * choice.
     */
    private void showDialog() {
        dialog = new DateDialog(getContext());

        Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        dialog.datePicker.init(year, monthOfYear, dayOfMonth, this);
        dialog.timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        dialog.timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        dialog.builder.show();
    }

    @Override
    public List<JSONObject> getValue() {

        List<JSONObject> obj = new ArrayList<>();

        try {
            options.json.put("value", formatter.format(selectedDate));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        obj.add(options.json);

        return obj;
    }

    @Override
    public boolean isValid() {
        // For a required field, a null date and a date at epoch time zero both count as not
        // chosen.
        if (!options.required) return true;

        if (selectedDate == null) {
            return false;
        }

        return selectedDate.getTime() != 0;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

    }

    /**
     * Wraps the dialog builder and the two pickers from the dialog layout, so showDialog can
     * pre-set the pickers before showing the dialog.
     */
    private class DateDialog {
        public AlertDialog.Builder builder;

        public DatePicker datePicker;
        public TimePicker timePicker;

        public DateDialog(Context ctx) {
            builder = new AlertDialog.Builder(ctx, R.style.AlertDialogCustom);

            View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_datepicker, null);
            datePicker = (DatePicker) view.findViewById(R.id.datePicker);
            timePicker = (TimePicker) view.findViewById(R.id.timePicker);

            // 按格式隐藏不需要的选择器
            if ("yyyy-MM".equals(options.format)) {
                // Finds the DatePicker's day spinner through the platform's own "day" id, because
                // the layout does not expose it.
                int daySpinnerId = Resources.getSystem().getIdentifier("day", "id", "android");
                View daySpinner = datePicker.findViewById(daySpinnerId);
                daySpinner.setVisibility(View.GONE);

                view.findViewById(R.id.time).setVisibility(View.GONE);
            }

            if ("yyyy-MM-dd".equals(options.format)) {
                view.findViewById(R.id.time).setVisibility(View.GONE);
            }

            builder.setView(view);
            // Seconds and milliseconds are not set here, so they keep the values they had when the
            // Calendar was created. Hidden pickers still supply their current values.
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, datePicker.getYear());
                    calendar.set(Calendar.MONTH, datePicker.getMonth());
                    calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                    calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                    calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());

                    selectedDate = calendar.getTime();

                    dateView.setText(formatter.format(selectedDate));
                    dialog.dismiss();
                }
            });
        }

    }
}
