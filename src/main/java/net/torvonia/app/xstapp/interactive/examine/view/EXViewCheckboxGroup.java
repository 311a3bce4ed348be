package net.torvonia.app.xstapp.interactive.examine.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EXViewCheckboxGroup extends EXViewOptionGroup {
    /**
     * Holds the selected option objects themselves, taken from the checkbox tags. It is created in
     * populateOptions because that runs during construction.
     */
    private HashSet<JSONObject> selectedItems;

    public EXViewCheckboxGroup(Context context, ViewOptions options) {
        super(context, options);
    }

    @Override
    protected void populateOptions() {
        selectedItems = new HashSet<>();

        if (options.optionList != null && options.optionList.length() > 0) {
            for (int i = 0; i < options.optionList.length(); i ++) {
                final JSONObject item = options.optionList.optJSONObject(i);

                CheckBox checkbox = new CheckBox(getContext());
                checkbox.setTag(item);

                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The tag holds the same option object on every event, so a later remove
                        // finds the object that add stored.
                        JSONObject obj = (JSONObject) buttonView.getTag();
                        if (isChecked) {
                            selectedItems.add(obj);
                        } else {
                            selectedItems.remove(obj);
                        }
                    }
                });
                checkbox.setText(item.optString("value"));

                addOption(checkbox);
            }
        }

        addDivider(container);
    }

    @Override
    public boolean isValid() {
        if (!options.required) return true;
        return selectedItems.size() > 0;
    }

    @Override
    public List<JSONObject> getValue() {
        List<JSONObject> list = new ArrayList<>();

        try {
            JSONArray arr = new JSONArray();
            String label = "";

            // The HashSet does not keep checkbox order. For example, checking "A" and then "B" can
            // yield either "A,B" or "B,A".
            for (JSONObject json : selectedItems) {
                arr.put(json);

                if (TextUtils.isEmpty(label)) {
                    label = json.optString("value");
                } else {
                    label = label + "," + json.optString("value");
                }
            }

            options.json.put("options", arr);
            // With nothing selected, "options" is an empty array and "value" is an empty string.
            options.json.put("value", label);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        list.add(options.json);

        return list;
    }
}
