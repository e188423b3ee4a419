/*
 * Lets the user choose which registered contacts belong to a chat group, then writes that choice
 * back to the store. onCreate fills mContacts with the candidates and seeds mMembers with the
 * group's current users. The adapter's checkboxes edit mMembers directly, and onMembersDone
 * compares the stored membership against mMembers before sending the group notice.
 */
package com.misatix.android.bothermenotes;

import android.app.ListActivity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Chooses the members of the group "groupId" among the contacts with an account. OK stores them
 * and tells every member the group (its name and members), then returns RESULT_OK.
 */
public class GroupMemberActivity extends ListActivity {

	private String mGroupId;
	private final ArrayList<XMPPTransfer.XMPPContact> mContacts = new ArrayList<XMPPTransfer.XMPPContact>();
	/**
	 * Userids currently ticked, shared by the row checkboxes and onMembersDone. Being a set,
	 * ticking a contact twice keeps one entry.
	 */
	private final HashSet<String> mMembers = new HashSet<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGroupId = getIntent().getStringExtra("groupId");
		setContentView(R.layout.group_members);
		setTitle(ChatViewActivity.getChatName(mGroupId, null));
		String me = App.XMPPGlobals.getMyXmppUserid();
		// Keeps registered single contacts only and leaves out the user's own id, so no one can
		// tick themselves.
		for (XMPPTransfer.XMPPContact c : XMPPTransfer.getAllXMPPContactsFromDB())
			if (c.registered && !c.isGroup && c.userid != null && !c.userid.equals(me))
				mContacts.add(c);
		// Current users may not be in mContacts; they stay in mMembers because no row can untick
		// them, so OK keeps them.
		for (XMPPTransfer.GroupMember m : new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), false).getChatGroupUsers(mGroupId))
			mMembers.add(m.userid);
		setListAdapter(new MembersAdapter());
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.setCurrentActivity(getLocalClassName());
	}

	public void onMembersDone(View view) {
		XMPPTransfer xmpp = new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), false);
		// Removes each stored user who is no longer ticked. The following loop then adds every
		// ticked user, including those already stored.
		for (XMPPTransfer.GroupMember m : xmpp.getChatGroupUsers(mGroupId))
			if (!mMembers.contains(m.userid))
				XMPPTransfer.removeChatGroupUser(mGroupId, m.userid);
		for (String userid : mMembers)
			XMPPTransfer.addChatGroupUser(mGroupId, userid);
		// The members array is a snapshot of the set as it stands when OK is pressed.
		String[] members = mMembers.toArray(new String[mMembers.size()]);
		xmpp.SendGroupXMPPMsg(mGroupId, members, "nameChanged", XMPPTransfer.getStringFromContactDBbyUserid(mGroupId, 2), null);
		setResult(RESULT_OK);
		finish();
	}

	private class MembersAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mContacts.size();
		}

		@Override
		public Object getItem(int position) {
			return mContacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(GroupMemberActivity.this).inflate(R.layout.group_member_row, parent, false);
			final XMPPTransfer.XMPPContact c = mContacts.get(position);
			((TextView) convertView.findViewById(R.id.name)).setText(ChatViewActivity.getChatName(c.userid, null));
			ImageView pic = (ImageView) convertView.findViewById(R.id.profile_pic);
			Uri image = XMPPTransfer.getContactImageURIbyUserid(c.userid);
			// A missing or empty image URI falls back to the default profile picture.
			if (image != null && !image.equals(Uri.EMPTY))
				pic.setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
			else
				pic.setImageResource(R.drawable.user_profile);
			CheckBox box = (CheckBox) convertView.findViewById(R.id.use_contact);
			// A recycled row still carries the listener for its previous contact. Clearing it
			// first stops setChecked from changing mMembers for the wrong userid.
			box.setOnCheckedChangeListener(null);
			box.setChecked(mMembers.contains(c.userid));
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						mMembers.add(c.userid);
					else
						mMembers.remove(c.userid);
				}
			});
			return convertView;
		}
	}
}
