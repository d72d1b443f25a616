/*
 * Abstract ContentProvider base whose only state is a per-thread Boolean flag.
 */
package net.mivorio.dev260045.app460951;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
	
}
