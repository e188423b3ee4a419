package com.misatix.android.bothermenotes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Holds a list of note id's which shall be shown on top.
 * 
 * Every time an element is inserted or deleted, the list is saved into the central preferences.
 * It will be automatically restored from the preferences as soon as an object of this class is
 * instantiated. On older versions, it converts a note id from the variable
 * "showBotherMeNoteAlways" to a new list with one element.
 * 
 */
class NoteIdList {
	
	public List<Long> m_list = new ArrayList<Long>();
	
	// Constructor
	public NoteIdList(Context context) {
		retrieveFromPreferences(context);
	}
	
	public void retrieveFromPreferences(Context context) {
		m_list.clear();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Convert older (single) entries
		try {
			// getLong throws if the key holds another type; the catch then removes the key so this
			// doesn't repeat.
			long singleNoteId = prefs.getLong("showBotherMeNoteAlways", -1);
			if (singleNoteId >= 0) {
				m_list.add(singleNoteId);
				prefs.edit().remove("showBotherMeNoteAlways").apply();
			}
		} catch (Exception e) {
			prefs.edit().remove("showBotherMeNoteAlways").apply();
		}
		
		// Read multiple entries (comma separated)
		String stringIds = prefs.getString("showBotherMeNotesOntop", "");
		StringTokenizer st = new StringTokenizer(stringIds, ",");
		while (st.hasMoreElements()) {
			// A non-numeric token throws NumberFormatException out of this method. Repeated ids
			// are dropped by addId, which also rewrites the stored string.
			addId(Long.parseLong(st.nextToken()));
		}
		// a migrated id is stored with the others
		if (!m_list.isEmpty() && stringIds.length() == 0)
			writeToPreferences();
	}

	public final void writeToPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		StringBuilder sb = new StringBuilder();
		for (long nId : m_list) {
			// E.g. ids 3 and 7 give "3,7," and then "3,7" once the trailing comma is stripped.
			sb.append(nId + ",");
		}
		// Strip last comma
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		prefs.edit().putString("showBotherMeNotesOntop", sb.toString()).apply();
	}
	
	public void addId(long id) {
		if (! m_list.contains(id)) {
			m_list.add(id);
			writeToPreferences();
		}
	}

	public void removeId(long id) {
		// The long is boxed, so this removes by value through List.remove(Object), not by index.
		if (m_list.remove(id))
			writeToPreferences();
	}

    public boolean containsId(long id) {
    	return m_list.contains(id);
    }
    
	public boolean isEmpty() {
		return m_list.isEmpty();
	}
    
}
