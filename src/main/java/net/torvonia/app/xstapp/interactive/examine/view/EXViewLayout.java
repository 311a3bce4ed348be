/*
 * Builds a titled vertical block whose children are further EXView items, one per JSON string in
 * options.items, and reports them back as one JSON object. init inflates the layout, wires the
 * delete button to an optional OnDeleteListener, and puts each created child into both the visible
 * container and the items list. The action-listener, value and validity calls all walk that list.
 */
package net.torvonia.app.xstapp.interactive.examine.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class EXViewLayout
	extends EXView
{
	public LinearLayout container;
	protected TextView title;
	public List<EXView> items;
	public View deleteButton;
	private OnDeleteListener onDeleteListener;

	public EXViewLayout(Context context,EXView.ViewOptions opt) {

		super(context, opt);
	}

	@Override
	protected void init()
	{
		// Inflated with no parent, so the frame layout params passed to addView below decide its
		// size.
		container = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.exview_layout, null);
		deleteButton=container.findViewById(R.id.delete);
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only a caller sets this listener; without one, a tap on delete does nothing.
				if(onDeleteListener!=null){
					onDeleteListener.onDelete(EXViewLayout.this);
				}
			}
		});
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		addView(container, params);
		title = (TextView) container.findViewById(R.id.title);
		title.setText(options.title);

		items = new ArrayList<EXView>();
		if (options.items != null && options.items.length() > 0) {
			for (int i = 0; i < options.items.length(); i++) {
				// Each array entry is passed to createFromJson as its string form, and the result
				// becomes one child.
				EXView slp = EXView.createFromJson(getContext(), options.items.optString(i));
				addItem(slp);
				items.add(slp);
			}
		}
	}

	@Override
	public void setActionListener(EXView.OnActionListener l) {
		// Children get the same listener, so actions raised anywhere inside the block reach one
		// handler.
		super.setActionListener(l);
		for(EXView ex:items){
			ex.setActionListener(l);
		}
	}

	/*添加显示项*/
	protected void addItem(EXView v) {
		if (v != null) {
			container.addView(v);
		}
	}

	/*设置删除监听器*/
	public void setOnDeleteListener(OnDeleteListener l){
		this.onDeleteListener=l;
	}

	@Override
	public List<JSONObject> getValue() {
		try {
			JSONArray arr = new JSONArray();
			for (EXView slp : items) {
				// A child may return several objects, and all of them are flattened into one
				// array. For example, children returning one and two objects give an items array
				// of three.
				for(JSONObject obj:slp.getValue()) {
					arr.put(obj);
				}
			}
			// options.json is changed in place, so each call replaces items with the current child
			// values.
			options.json.put("items", arr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		List<JSONObject> objectList=new ArrayList<>();
		objectList.add(options.json);
		return objectList;
	}

	@Override
	public boolean isValid() {
		// The block is valid only when every child is; with no children it is valid.
		for (EXView slp : items) {
			if (!slp.isValid()) {
				return false;
			}
		}
		return true;
	}

	public interface OnDeleteListener{
		void onDelete(EXViewLayout viewLayout);
	}
}
