/*
 * Stand-in for SQLCipher for Android's SQLiteDatabase (net.zetetic:android-database-sqlcipher),
 * whose native library cannot load on this JVM. It hands every call on to the platform's
 * android.database.sqlite.SQLiteDatabase; the key is passed and not used, so the file is not
 * encrypted.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;

public class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase mDb;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /** The platform's SQLite needs no native library of its own. */
    public static synchronized void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory,
            SQLiteDatabaseHook hook) {
        SQLiteDatabase db = new SQLiteDatabase(
                android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
        if (hook != null) {
            hook.preKey(db);
            hook.postKey(db);
        }
        return db;
    }

    /** Runs a statement whatever its kind; a PRAGMA that the platform does not know does nothing. */
    public void rawExecSQL(String sql) {
        mDb.rawQuery(sql, null).close();
    }

    public void execSQL(String sql) {
        mDb.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return mDb.rawQuery(sql, selectionArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDb.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDb.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }

    public void close() {
        mDb.close();
    }
}
