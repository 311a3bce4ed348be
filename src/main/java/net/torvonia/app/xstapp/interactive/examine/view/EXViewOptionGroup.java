/*
 * Abstract base for option groups. init inflates a titled container, marks required fields with a
 * red asterisk rendered as HTML, and then calls populateOptions, where subclasses add their
 * choices through addOption.
 */
package net.torvonia.app.xstapp.interactive.examine.view;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.torvonia.app.xstapp.R;

public abstract class EXViewOptionGroup
	extends EXView
{
	protected LinearLayout container;
	protected TextView titleView;

	public EXViewOptionGroup(Context context, EXView.ViewOptions opt) {
		super(context, opt);
	}

	@Override
	protected void init()
	{
		container = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.exview_optiongroup, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		addView(container, params);
		titleView = (TextView) container.findViewById(R.id.title);

		String title=options.title;
		if (options.required) {
			// The title is parsed as HTML, so the font tag shows as a red star, and any markup in
			// options.title is rendered too.
			title += "<font color=\"#aa2222\">*</font>";
		}
		titleView.setText(Html.fromHtml(title));

		populateOptions();
	}

	protected abstract void populateOptions();

	/*添加选项*/
	protected void addOption(View v) {

		if (v != null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Each option is indented on the left by twelve times the dp dimension resource; if
			// that resource is 3 px, the indent is 36 px.
			params.setMargins(getResources().getDimensionPixelSize(R.dimen.dp) * 12, 0, 0, 0);
			container.addView(v, params);
		}
	}

}
