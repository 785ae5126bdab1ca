package se.cytatia.bim.db.tables;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Base of the database tables. DatabaseHelper creates every table on a new database and hands
 * each the old version on an upgrade.
 */
public abstract class Table {

	protected abstract String getTableName();

	public abstract String getCreationStatement();

	public abstract void upgrade(int oldVersion, SQLiteDatabase db);

	public void create(SQLiteDatabase db) {
		db.execSQL(getCreationStatement());
	}
}
