package net.torvonia.app.xstapp.interactive.examine.view;

import android.content.Context;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class EXInputView extends EXView {

    private View container;

    public EditText editText;
    private TextView titleView;

    public EXInputView(Context context, ViewOptions options) {
        super(context, options);
    }

    @Override
    protected void init() {
        // The inflated container is added to this frame, and the title is built from title, unit
        // and the required marker.
        container = LayoutInflater.from(getContext()).inflate(R.layout.exview_input, null);
        editText = (EditText) container.findViewById(R.id.edit);
        titleView = (TextView)container.findViewById(R.id.title);

        LayoutParams container_lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(container, container_lp);

        String title = options.title;

        if (!TextUtils.isEmpty(options.unit)) {
            // For example, a title of "Amount" with a unit of "kg" becomes "Amount(kg)".
            title += String.format("(%s)", options.unit);
        }

        if (options.required) {
            title += "<font color=\"#aa2222\">*</font>";
        }

        titleView.setText(Html.fromHtml(title));
        editText.setHint(options.tips);

        // The numeric branch skips the length filter, so options.max does not limit numeric input.
        if (options.type == 2) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {

            if (options.type == 1) {
                editText.setSingleLine(false);
                editText.setMinLines(3);
                editText.setGravity(Gravity.RIGHT);
            } else {
                editText.setSingleLine(true);
            }

            if (options.max > 0) {
                editText.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(options.max)
                });
            }
        }
    }

    @Override
    public List<JSONObject> getValue() {
        List<JSONObject> obj = new ArrayList<>();

        try {
            options.json.put("value", editText.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        obj.add(options.json);

        return obj;
    }

    @Override
    public boolean isValid() {
        if (!options.required) return true;

        // A required field holding only spaces fails validation, even though getValue would still
        // submit those spaces.
        return editText.getText().toString().trim().length() > 0;
    }
}
