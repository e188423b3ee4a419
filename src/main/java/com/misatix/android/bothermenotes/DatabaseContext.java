package com.misatix.android.bothermenotes;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * A context whose database paths point at the storage of a given DataAdapter (internal or
 * removable storage).
 * 
 * Skeleton: the members the app calls, not implemented yet.
 */
public class DatabaseContext extends ContextWrapper {

	public DatabaseContext(Context base, DataAdapter adapter) {
		super(base);
		// TODO skeleton
	}
}
