/*
 * Feeds an expandable list from the school groups and their contact items. The list is held by
 * reference, so its owner can refill it and then call notifyDataSetChanged. Group rows show a
 * title and an arrow that points down when expanded. Child rows show a name, show an avatar only
 * for ordinary contacts, and show a divider. Tapping a child opens a screen chosen by the item's
 * kind.
 */
package net.torvonia.app.xstapp.fragment.contact;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.ChildteacherActivity;
import net.torvonia.app.xstapp.activity.ClassListActivity;
import net.torvonia.app.xstapp.activity.ContactInfoActivity;
import net.torvonia.app.xstapp.model.XSTContact;

public class ContactListAdapter extends BaseExpandableListAdapter {
	Context	context;
	/**
	 * The same list instance that the owning fragment clears and refills; the constructor stores
	 * it without copying.
	 */
	List<SortSchoolContact.ContactGroup2> groups;
	public ContactListAdapter(Context	context,List<SortSchoolContact.ContactGroup2> groups)
	{
		this.context = context;
		this.groups = groups;
	}
	@Override
	public int getGroupCount() {
		// A null list is reported as zero groups, so the list view shows only its header.
		return	groups == null ? 0 : groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).items.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).items.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Joins the decimal digits of both positions into one number: group 2, child 5 gives "25"
		// and id 25.
		String	longstr = "" + groupPosition + childPosition;
		return	Long.parseLong(String.valueOf(longstr));
	}
	@Override
	public boolean hasStableIds() {
		// Ids are derived from positions, so they do not follow an item when the data is rebuilt.
		return false;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View groupView, ViewGroup parent) {
		final	SortSchoolContact.ContactGroup2 group = groups.get(groupPosition);
		GroupViewHolder	holder = null;
		// A recycled row already carries its holder in the tag, so findViewById runs only once per
		// inflated view.
		if(groupView == null)
		{
			holder = new GroupViewHolder();
			groupView = LayoutInflater.from(context).inflate(R.layout.groupitem_contact, parent, false);
			holder.indicatorView = (ImageView) groupView.findViewById(R.id.expandle_state);
			holder.titleView = (TextView) groupView.findViewById(R.id.contact_schoolname);
			groupView.setTag(holder);
		}
		else
			holder = (GroupViewHolder) groupView.getTag();
		holder.titleView.setText(group.title);
		// The arrow is reset on every bind because a recycled view may come from a group in the
		// other state.
		holder.indicatorView.setImageResource(isExpanded ? R.drawable.ic_arrow_gray_bottom : R.drawable.ic_arrow_gray_right);
		return	groupView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View childView, ViewGroup parent) {
		final SortSchoolContact.ContactItem item = groups.get(groupPosition).items.get(childPosition);
		ChildViewHolder	holder = null;
		if(childView == null)
		{
			holder = new ChildViewHolder();
			childView = LayoutInflater.from(this.context).inflate(R.layout.childitem_contact, parent, false);
			holder.nameView = (TextView) childView.findViewById(R.id.item_name);
			holder.avatarView = (ImageView) childView.findViewById(R.id.head_image);
			holder.dividerView = childView.findViewById(R.id.bottom_divider);
			childView.setTag(holder);
		}
		else
			holder = (ChildViewHolder) childView.getTag();
		
		// The listener and avatar are set on every bind because the row may be recycled from an
		// item of another kind. The final branch clears any listener left on the row.
		if(item.kind == SortSchoolContact.ContactKind.generalUser)
		{
			childView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					ContactInfoActivity.startByDbId(context, item.contactId);
				}
			});
			holder.nameView.setText(item.title);
			// The avatar is made visible again here because the other kinds hide it on the same
			// recycled view.
			holder.avatarView.setVisibility(View.VISIBLE);
			// With no image address, the bundled default photo is loaded, which replaces any image
			// left from a previous item.
			if(!TextUtils.isEmpty(item.imageUrl))
				Picasso.with(context).load(item.imageUrl).into(holder.avatarView);
			else
				Picasso.with(context).load(R.drawable.defphoto).into(holder.avatarView);
		}
		else if(item.kind == SortSchoolContact.ContactKind.myChild) {
			childView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v) {
					ChildteacherActivity.start(context, item.schoolId);
				}
			});
			holder.avatarView.setVisibility(View.GONE);
		} else if (item.kind == SortSchoolContact.ContactKind.myClass || item.kind == SortSchoolContact.ContactKind.mySchool) {
				childView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Starts as the teacher group type and switches to the class group type
						// only for myClass items.
						int type = XSTContact.Type_TeacherGroup;
						if (item.kind == SortSchoolContact.ContactKind.myClass) {
							type = XSTContact.Type_ClassGroup;
						} else if (item.kind == SortSchoolContact.ContactKind.mySchool) {
							type = XSTContact.Type_TeacherGroup;
						}
						ClassListActivity.start(context, type, item.schoolId);
					}
				});
				holder.avatarView.setVisibility(View.GONE);
		} else {
			childView.setOnClickListener(null);
			holder.avatarView.setVisibility(View.GONE);
		}

		// Hides the divider under the last child of every group except the final one. With three
		// groups of two items each, child 1 of group 0 is hidden, and child 1 of group 2 stays
		// visible.
		if((childPosition + 1) == groups.get(groupPosition).items.size() && groupPosition < (groups.size() -1)) {
			holder.dividerView.setVisibility(View.INVISIBLE);
		} else {
			holder.dividerView.setVisibility(View.VISIBLE);
		}
		holder.nameView.setText(item.title);

		return	childView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Clicks are handled by the row listeners set above, not through list selection.
		return false;
	}
	/**
	 * Caches the group row's subviews in the view tag.
	 */
	static	class	GroupViewHolder	{
		ImageView	indicatorView;
		TextView	titleView;
	}
	/**
	 * Caches the child row's subviews in the view tag.
	 */
	static	class	ChildViewHolder	{
		ImageView	avatarView;
		TextView	nameView;
		View 		dividerView;
	}
}
