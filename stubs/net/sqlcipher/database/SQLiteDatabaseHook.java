/*
 * Stand-in for SQLCipher for Android's SQLiteDatabaseHook: called before and after the key is
 * given when a database is opened (see SQLiteDatabase here).
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
