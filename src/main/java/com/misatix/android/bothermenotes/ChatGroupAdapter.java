package com.misatix.android.bothermenotes;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The rows of the chat drawer, one per ChatGroup: the fixed rows (no partnerId) show their icon and
 * label, a chat row shows the partner's or group's picture, name and the padlock of its PIN. A
 * row's view carries its ViewHolder as tag.
 */
public class ChatGroupAdapter extends BaseAdapter {

	public static class ViewHolder {
		public String partnerId;
		public ImageView chatAccess;
		public ImageView icon;
		public TextView name;
	}

	private final Context mContext;
	private final ArrayList<ChatGroup> mGroups;
	// icons of the fixed rows, by position
	private final int[] mFixedIcons;

	public ChatGroupAdapter(Context context, ArrayList<ChatGroup> groups, int[] fixedIcons) {
		mContext = context;
		mGroups = groups;
		mFixedIcons = fixedIcons;
	}

	@Override
	public int getCount() {
		return mGroups.size();
	}

	@Override
	public Object getItem(int position) {
		return mGroups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.drawer_row, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.chatIcon);
			holder.name = (TextView) convertView.findViewById(R.id.chatName);
			holder.chatAccess = (ImageView) convertView.findViewById(R.id.chatAccess);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		ChatGroup group = mGroups.get(position);
		holder.partnerId = group.partnerId;
		holder.name.setText(group.displayName);
		if (group.partnerId == null) {
			holder.icon.setImageResource(position < mFixedIcons.length ? mFixedIcons[position] : 0);
			holder.chatAccess.setVisibility(View.GONE);
			return convertView;
		}
		Uri image = XMPPTransfer.getContactImageURIbyUserid(group.partnerId);
		if (group.partnerBlocked)
			holder.icon.setImageResource(R.drawable.user_profile_blocked);
		else if (image != null && !image.equals(Uri.EMPTY))
			holder.icon.setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
		else
			holder.icon.setImageResource(group.isGroup ? R.drawable.user_group : R.drawable.user_profile);
		String pin = XMPPTransfer.getStringFromContactDBbyUserid(group.partnerId, 15);
		holder.chatAccess.setImageResource(pin != null && pin.length() > 0 ? R.drawable.padlock_closed : R.drawable.padlock_opened);
		holder.chatAccess.setVisibility(View.VISIBLE);
		return convertView;
	}
}
