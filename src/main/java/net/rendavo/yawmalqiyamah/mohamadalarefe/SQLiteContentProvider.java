package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.content.ContentProvider;

/**
 * Base class for providers accessing SQLiteDatabases
 */
public abstract class SQLiteContentProvider extends ContentProvider {
	/**
	 * One flag per thread, so each thread tracks its own transaction state.
	 */
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
