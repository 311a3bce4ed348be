package net.torvonia.app.xstapp.interactive.examine.view;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class EXViewDateGroup extends EXView {

    public LinearLayout container;

    protected TextView titleView;
    /**
     * Filled in init in the order of options.items. getValue and isValid both walk it in that
     * order.
     */
    protected List<EXView> children;

    public EXViewDateGroup(Context context, ViewOptions options) {
        super(context, options);
    }

    @Override
    protected void init() {
        children = new ArrayList<>();
        container = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.exview_dategroup, null);
        LayoutParams container_lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(container, container_lp);

        titleView = (TextView)container.findViewById(R.id.title);
        String title = options.title;

        if (options.required) {
            title += "<font color=\"#aa2222\">*</font>";
        }
        titleView.setText(Html.fromHtml(title));

        if (options.items != null && options.items.length() > 0) {

            for (int i = 0; i < options.items.length(); i ++) {
                try {
                    // Each element is read as a string and parsed into its own JSONObject. An
                    // element that fails is logged and left out of the group.
                    JSONObject item = new JSONObject(options.items.getString(i));
                    EXView view = new EXDateInputView(getContext(), new ViewOptions(item));
                    addChild(view);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        addDivider(container);
    }

    /**
     * Null children are ignored, so children and the container's views always stay in step.
     */
    protected void addChild (EXView child) {
        if (child != null) {
            children.add(child);
            container.addView(child);
        }
    }

    @Override
    public List<JSONObject> getValue() {

        try {

            JSONArray arr = new JSONArray();

            for (EXView item : children) {
                // Each child returns a one-element list, so get(0) is that child's descriptor with
                // its value written in.
                arr.put(item.getValue().get(0));
            }

            options.json.put("items", arr);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        List<JSONObject> obj = new ArrayList<>();

        obj.add(options.json);

        return obj;
    }

    @Override
    public boolean isValid() {
        // The group's own required flag is not consulted. An empty group always passes.
        for (EXView item : children) {
            if (!item.isValid()) return false;
        }

        return true;
    }
}
