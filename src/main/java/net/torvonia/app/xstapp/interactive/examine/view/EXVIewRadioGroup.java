package net.torvonia.app.xstapp.interactive.examine.view;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EXVIewRadioGroup extends EXViewOptionGroup {

    protected RadioGroup radioGroup;
    /**
     * Holds the option object of the most recently checked button, or null before any choice is
     * made.
     */
    protected JSONObject selected;

    public EXVIewRadioGroup(Context context, ViewOptions options) {
        super(context, options);
    }

    @Override
    protected void populateOptions() {
        // The radio group is built and added only when there is at least one option. The divider
        // is added in every case.
        if (options.optionList != null && options.optionList.length() > 0) {

            radioGroup = new RadioGroup(getContext());

            for (int i  = 0; i < options.optionList.length(); i ++) {
                JSONObject option = options.optionList.optJSONObject(i);
                RadioButton button = new RadioButton(getContext());
                button.setTag(option);
                button.setText(option.optString("value"));
                button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only check events update selected. The RadioGroup unchecks the previous
                        // button itself, so no clearing is needed.
                        if (isChecked) {
                            selected = (JSONObject) buttonView.getTag();
                        }
                    }
                });

                radioGroup.addView(button);
            }

            addOption(radioGroup);
        }

        addDivider(container);
    }

    @Override
    public List<JSONObject> getValue() {
        try {
            JSONArray arr = new JSONArray();
            arr.put(selected);
            options.json.put("options", arr);
            options.json.put("value", selected.optString("value"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        List<JSONObject> list = new ArrayList<>();
        list.add(options.json);

        return list;
    }

    @Override
    public boolean isValid() {
        // A required group is valid once any button has been checked.
        if (!options.required) return true;

        return selected != null;
    }
}
