package com.misatix.android.bothermenotes;

/**
 * One chat of the drawer: a partner or a group.
 */
public class ChatGroup {
	public String displayName;
	public boolean isGroup;
	public boolean partnerBlocked;
	public String partnerId;
}
