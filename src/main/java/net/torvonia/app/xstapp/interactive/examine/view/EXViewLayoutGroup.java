/*
 * Shows a repeatable group of EXViewLayout blocks that the user can add and remove, all built from
 * one JSON template. init keeps options.json as text, and every addLayout parses a fresh copy of
 * it. The block made in init never receives the delete listener; later blocks show a delete button
 * that asks for confirmation. A confirmed delete removes the block from both the container and the
 * layouts list, and values and validity are gathered over that list.
 */
package net.torvonia.app.xstapp.interactive.examine.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.ui.TipDialog;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONObject;

public class EXViewLayoutGroup
		extends EXView
		implements View.OnClickListener,EXViewLayout.OnDeleteListener
{
	private List<EXViewLayout> layouts;
	private String itemTemplate;
	public View rootView;
	public LinearLayout container;
	private TextView titleView;

	public EXViewLayoutGroup(Context context, ViewOptions opt) {
		super(context, opt);
	}

	@Override
	protected void init() {
		// Kept as text so each new block is built from its own freshly parsed JSONObject.
		itemTemplate=options.json.toString();
		layouts=new ArrayList<>();
		rootView=LayoutInflater.from(getContext()).inflate(R.layout.exview_layoutgroup,null);
		rootView.findViewById(R.id.add).setOnClickListener(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		addView(rootView, params);

		container=(LinearLayout)rootView.findViewById(R.id.ll);
		titleView=(TextView) rootView.findViewById(R.id.title);
		// The header shows "+" followed by options.tips, and a click on the add control appends
		// another block.
		titleView.setText("+"+options.tips);

		addLayout();
	}

	private void addLayout(){
		try{
			EXViewLayout layout=new EXViewLayout(getContext(),new ViewOptions(new JSONObject(itemTemplate)));
			// A block added after setActionListener gets the current listener here, while blocks
			// that already exist get it from the override below.
			if(listener!=null){
				layout.setActionListener(listener);
			}
			container.addView(layout);
			layouts.add(layout);
			// Only the second and later blocks get the delete button and this group as listener.
			// After two taps on add, layouts holds three, and the last two are deletable.
			if(layouts.size()>1){
				layout.deleteButton.setVisibility(View.VISIBLE);
				layout.setOnDeleteListener(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setActionListener(EXView.OnActionListener l) {
		super.setActionListener(l);
		for(EXView ex:layouts){
			ex.setActionListener(l);
		}
	}

	@Override
	public void onDelete(final EXViewLayout layout) {
		TipDialog.Builder builder = CommonUtils.createConfirmDialog(
				getContext(), "确定", "取消",
				new CommonUtils.DialogCallback() {
					@Override
					public void onPositiveClick(DialogInterface dialog, int which) {
						// Removal happens only on the positive button, and from both places, so
						// getValue and isValid stop counting the block.
						container.removeView(layout);
						layouts.remove(layout);
					}

					@Override
					public void onNegativeClick(DialogInterface dialog, int which) {}
				});
		builder.setMessage("确定要删除吗?");
		builder.setTitle("确认");
		builder.show();

	}

	@Override
	public void onClick(View view) {
		int id=view.getId();
		if(id==R.id.add){
			addLayout();
		}
	}

	@Override
	public List<JSONObject> getValue() {
		List<JSONObject> list=new ArrayList<>();
		for(EXViewLayout ex:layouts){
			// Each block returns a single object, so the list has one entry per remaining block,
			// in the order they were added.
			list.addAll(ex.getValue());
		}
		return list;
	}

	@Override
	public boolean isValid() {
		for(EXView ex:layouts){
			if(!ex.isValid()){
				return false;
			}
		}
		return true;
	}
}
