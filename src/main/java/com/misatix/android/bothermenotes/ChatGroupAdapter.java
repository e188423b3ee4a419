package com.misatix.android.bothermenotes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * The rows of the chat drawer. A row's view carries its ViewHolder as tag.
 * 
 * Skeleton: the members the app calls, not implemented yet.
 */
public class ChatGroupAdapter extends BaseAdapter {

	public static class ViewHolder {
		public String partnerId;
		public ImageView chatAccess;
	}

	@Override
	public int getCount() {
		// TODO skeleton
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// TODO skeleton
		return null;
	}

	@Override
	public long getItemId(int position) {
		// TODO skeleton
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// TODO skeleton
		return null;
	}
}
