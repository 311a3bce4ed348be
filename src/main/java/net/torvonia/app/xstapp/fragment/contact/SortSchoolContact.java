/*
 * Shows the contact tab as an expandable list with a header of shortcuts. It has one group per
 * school with entries for organisation structure, classes, student groups and the user's child's
 * class, and a final group of recent contacts. loadContacts takes the school list from the app
 * cache or fetches it. renderContacts parses that list, falls back to the schools in the user
 * info, and rebuilds the shared groups list. It then sorts the school groups by numeric id,
 * appends the child-class entries and the recent contacts, and tells the adapter. A callback
 * registered in onAttach repeats this on every resume of MainActivity.
 */
package net.torvonia.app.xstapp.fragment.contact;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.ContactSearchActivity;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.activity.MyMessageGroupActivity;
import net.torvonia.app.xstapp.activity.PhoneContactActivity;
import net.torvonia.app.xstapp.manager.MessageManager;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_StudentClassInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_TeachClassInfo;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTContactGroup;
import net.torvonia.app.xstapp.model.authenidentity.AuthenSchool;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONObject;

public class SortSchoolContact extends Fragment {
	/**
	 * Shared with listAdapter, which reads it directly. Every change here must be followed by
	 * notifyDataSetChanged.
	 */
	ArrayList<ContactGroup2> groups = new ArrayList<>();
	ContactListAdapter listAdapter;
	ExpandableListView	listView;
	private View		searchView;
	MainActivity		mainActivity;
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Resume reloads are registered only when the host is MainActivity; those reloads pass
		// false, so they never auto-expand groups.
		if(!(context instanceof MainActivity))
			return;
		mainActivity = (MainActivity) context;
		mainActivity.addResumeCallback(new MainActivity.ResumeCallback() {
			@Override
			public void onResumed() {
				loadContacts(false);
			}
		});
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View	rootView = inflater.inflate(R.layout.fragment_sortedschool_contact, container, false);
		listView = (ExpandableListView) rootView.findViewById(R.id.expandListView);
		// Divider height is zero and the group indicator is off because the rows draw their own
		// divider and arrow.
		listView.setDividerHeight(0);
		listView.setGroupIndicator(null);
		View	headerView = View.inflate(getActivity(), R.layout.contact_headerview, null);
		searchView = headerView.findViewById(R.id.search);
		searchView.setOnClickListener(clickListener);
		headerView.findViewById(R.id.mycontact).setOnClickListener(clickListener);
		headerView.findViewById(R.id.mygroup).setOnClickListener(clickListener);
		headerView.findViewById(R.id.customphone).setOnClickListener(clickListener);
		headerView.findViewById(R.id.voiceView).setOnClickListener(clickListener);
		listView.addHeaderView(headerView);

		listAdapter = new ContactListAdapter(getActivity(), groups);
		listView.setAdapter(listAdapter);
		// Only this first load expands the first and last groups.
		loadContacts(true);
		return	rootView;
	}
	/**
	 * Groups are cleared only when a result is rendered, so rows stay while waiting for the network. A cached
	 * authen message is rendered at once. Otherwise it is fetched, and the result is cached only
	 * on success.
	 */
	void	loadContacts(final boolean	expand)
	{
		// A non-empty cached string skips the network entirely.
		final String	messageStr = XSTApp.instance.getAuthenMessage();
		if(TextUtils.isEmpty(messageStr))
		{
			XSTApp.instance.getRequestManager().fetchMobileBinding(XSTApp.instance.getAuthenMobile(), new MessageManager.ResultCallback<JSONObject>() {
				@Override
				public void onResult2(boolean success, String message, JSONObject detail) {
					if(success)
					{
						// The raw "data" string is both rendered and stored as the cache, so the
						// next load renders it without a request.
						String	messageStr1 = detail.optString("data");
						renderContacts(messageStr1, expand);
						XSTApp.instance.setAuthenMessage(messageStr1);
					}
					else
					{
						// A failed fetch still rebuilds the list, which then comes from user info
						// and recent contacts.
						renderContacts("", expand);
						if(getActivity() != null)
							Toast.makeText(getActivity(), "" + message, Toast.LENGTH_SHORT).show();
					}
				}
			});
			return;
		}
		renderContacts(messageStr, expand);
	}
	private void renderContacts(final String	messageStr, boolean	expand) {

		Gson	gson = new Gson();
		// The user info is parsed on each render and may be null when nothing is stored.
		CurrentInfo	info = gson.fromJson(XSTApp.instance.getUserInfoJson(), new TypeToken<CurrentInfo>() {}.getType());

		ArrayList<AuthenSchool>	projects = new ArrayList<>();
		ArrayList<AuthenSchool>	projects1 = gson.fromJson(messageStr, new TypeToken<ArrayList<AuthenSchool>>() {}.getType());
		if(projects1 != null)
		{
			for(AuthenSchool one : projects1)
			{
				// Duplicate schools are dropped according to AuthenSchool's own equals.
				if(!projects.contains(one))
					projects.add(one);
			}
		}
		// This falls back to the schools of the user's student and teaching classes. They are
		// keyed by the id string, so a school found in both appears once. With no user info, it
		// returns early and leaves the previous groups unchanged.
		if(projects.size() == 0)
		{
			if(info == null)
				return;
			ArrayMap<String, String> schools = new ArrayMap<>();
			if(info.studentClass != null)
			{
				for(CurrentInfo_StudentClassInfo one : info.studentClass)
					schools.put("" + one.schoolId, one.schoolName);
			}
			if(info.teachClass != null)
			{
				for(CurrentInfo_TeachClassInfo one : info.teachClass)
					schools.put("" + one.schoolId, one.schoolName);
			}
			for(String key : schools.keySet())
			{
				AuthenSchool	one = new AuthenSchool();
				one.school_id = key;
				one.school_name = schools.get(key);
				projects.add(one);
			}
		}
		// An entry is added only when that school has at least one contact group of the type.
		groups.clear();
		// A school can receive up to three entries, and addSchoolGroup merges them into one group
		// for that school.
		for(AuthenSchool one : projects) {
			if(XSTContactGroup.getSchoolAndTypeContactGroup_Count(one.school_id, XSTContact.Type_TeacherGroup)>0)
				addSchoolGroup(one, ContactKind.mySchool, "组织架构");
			if(XSTContactGroup.getSchoolAndTypeContactGroup_Count(one.school_id, XSTContact.Type_ClassGroup)>0)
				addSchoolGroup(one, ContactKind.myClass, "班级");
			if(XSTContactGroup.getSchoolAndTypeContactGroup_Count(one.school_id, XSTContact.Type_StudentGroup)>0)
				addSchoolGroup(one, ContactKind.student, "学生分组");
		}
		// Orders groups by numeric school id, so "7" comes before "12" because 7 minus 12 is
		// negative. Groups with an empty id sort to the end.
		Collections.sort(groups, new Comparator() {
			@Override
			public int compare(Object	left,Object    right) {
				return	compareGroups((ContactGroup2) left, (ContactGroup2) right);
			}
			public int	compareGroups(ContactGroup2    left, ContactGroup2    right)
			{
				if(TextUtils.isEmpty(left.schoolId))
					return	1;
				if(TextUtils.isEmpty(right.schoolId))
					return	-1;
				return	Integer.parseInt(left.schoolId) - Integer.parseInt(right.schoolId);
			}

		});
		// These entries are added after sorting, so a school group first created here lands after
		// the sorted groups.
		if(info != null && info.studentClass != null) {
			for(CurrentInfo_StudentClassInfo one : info.studentClass)
			{
				// An entry is added only for a class with a name and a non-zero student id.
				if(!TextUtils.isEmpty(one.className) && one.studentId != 0) {
					AuthenSchool one1 = new AuthenSchool();
					one1.school_id = "" + one.schoolId;
					one1.school_name = one.schoolName;
					addSchoolGroup(one1, ContactKind.myChild, "我的班级");
				}
			}
		}

		ContactGroup2	contactGroup = new ContactGroup2();
		contactGroup.title = "常用联系人";
		for(XSTContact one : XSTContact.findByTime(getRecentTimeMillis(), 0L))
		{
			ContactItem	item = new ContactItem();
			item.kind = ContactKind.generalUser;
			item.userId = one.userId;
			item.contactId = one.getId();
			item.title = one.name;
			item.contactType = one.contactType;
			item.imageUrl = one.imageUrl;
			// Recent contacts are deduplicated by userId. A repeat of teacher group type replaces
			// the earlier item and moves it to the end, while other repeats are skipped.
			if(contactGroup.items.contains(item))
			{
				if(item.contactType == XSTContact.Type_TeacherGroup) {
					contactGroup.items.remove(item);
					contactGroup.items.add(item);
				}
			}
			else
				contactGroup.items.add(item);
		}
		// Always appended last, so the expand step below can reach it as the last group index.
		groups.add(contactGroup);
		// The adapter is null until onCreateView, and the groups are still rebuilt so that the
		// view picks them up later.
		if(listAdapter != null)
		{
			listAdapter.notifyDataSetChanged();
			if(expand && groups.size()>0)
			{
				listView.expandGroup(0, true);
				listView.expandGroup(groups.size() - 1, true);
			}

		}
	}
	/**
	 * Finds or creates the group for this school by id, then adds an item of the given kind unless
	 * that group already holds one of the same kind.
	 */
	void	addSchoolGroup(AuthenSchool one,ContactKind	contactKind,String	typeTitle)
	{
		ContactGroup2	schoolGroup = new ContactGroup2(one.school_id , one.school_name);
		ContactItem myschool = new ContactItem();
		myschool.title = typeTitle;
		myschool.kind = contactKind;
		myschool.schoolId = one.school_id;
		if(groups.contains(schoolGroup))
		{
			ArrayList<ContactItem>	items = groups.get(groups.indexOf(schoolGroup)).items;
			if(!items.contains(myschool))
				items.add(myschool);
		}
		else
		{
			schoolGroup.items.add(myschool);
			groups.add(schoolGroup);
		}
	}
	// three months before now
	long	getRecentTimeMillis()
	{
		Calendar	instance = Calendar.getInstance();
		// Calendar is lenient by default, so a negative month rolls back a year: February minus
		// three gives November of the previous year.
		instance.set(Calendar.MONTH, instance.get(Calendar.MONTH) -3);
		return	instance.getTimeInMillis();
	}
	public	static	enum	ContactKind{mySchool,myClass,myChild,generalUser,student};

	/**
	 * Groups are matched by schoolId alone, so the title plays no part in contains or indexOf.
	 */
	public static class ContactGroup2 {
		public	String	schoolId;
		public	String	title;
		public	ArrayList<ContactItem>	items = new ArrayList<>();
		public	ContactGroup2()
		{

		}
		public	ContactGroup2(String	schoolId ,String	title)
		{
			this.schoolId = schoolId;
			this.title = title;
		}
		@Override
		public boolean equals(Object obj) {
			if(!(obj instanceof ContactGroup2))
				return	false;
			return	((ContactGroup2)(obj)).schoolId.equals(schoolId);
		}
	}
	public	static	class	ContactItem {
		public ContactKind	kind = ContactKind.generalUser;
		public	String	userId;
		public	long	contactId;
		public String	title;
		public	String	imageUrl;
		public String	schoolId;
		public int	contactType = -1;
		/**
		 * Two ordinary contacts match by userId. All other items match by kind alone, which allows
		 * one entry per kind inside a school group.
		 */
		@Override
		public boolean equals(Object o) {
			if(!(o instanceof ContactItem))
				return	false;
			ContactItem other = (ContactItem) o;
			if(kind == ContactKind.generalUser && other.kind == ContactKind.generalUser)
				return	other.userId.equals(userId);
			return	other.kind == kind;
		}
	}

	/**
	 * Handles the header shortcuts by view id.
	 */
	View.OnClickListener	clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case	R.id.mycontact:
					startActivity(new Intent(getContext(), PhoneContactActivity.class));
					break;
				case	R.id.mygroup:
					MyMessageGroupActivity.start(getActivity());
					break;
				case	R.id.customphone:
					// Asks for confirmation and places a call to the service number only on the
					// positive button.
					CommonUtils.createConfirmDialog(getActivity(), null, null, new CommonUtils.DialogCallback() {
						@Override
						public void onPositiveClick(DialogInterface dialog, int which) {
							Intent  intent = new Intent();
							intent.setAction(Intent.ACTION_CALL);
							intent.setData(Uri.parse("tel:" + "4000000000"));
							getActivity().startActivity(intent);
						}
						@Override
						public void onNegativeClick(DialogInterface dialog, int which) {

						}
					}).setTitle("提示").setMessage("拨打客户服务热线?").show();
					break;
				case R.id.voiceView:
					// Both the voice and search entries open the search screen with the search
					// view. The boolean tells the two modes apart.
					ContactSearchActivity.start2(getActivity(), true, searchView);
					break;
				case R.id.search:
					ContactSearchActivity.start2(getActivity(), false, v);
					break;
			}
		}
	};

}
