/*
 * Stand-in for SQLCipher for Android's DatabaseUtils.InsertHelper: binds values by column index
 * and inserts them as one row through the SQLCipher stand-in's SQLiteDatabase.
 */
package net.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseUtils {

    public static class InsertHelper {
        private final SQLiteDatabase mDb;
        private final String mTableName;
        private List<String> mColumns;
        private ContentValues mValues = new ContentValues();

        public InsertHelper(SQLiteDatabase db, String tableName) {
            mDb = db;
            mTableName = tableName;
        }

        /** @return the 1-based index of the column, as in the library */
        public int getColumnIndex(String key) {
            if (mColumns == null) {
                mColumns = new ArrayList<String>();
                Cursor c = mDb.rawQuery("PRAGMA table_info(" + mTableName + ")", null);
                while (c.moveToNext()) {
                    mColumns.add(c.getString(c.getColumnIndexOrThrow("name")));
                }
                c.close();
            }
            int index = mColumns.indexOf(key);
            if (index < 0) {
                throw new IllegalArgumentException("column '" + key + "' is invalid");
            }
            return index + 1;
        }

        public void prepareForInsert() {
            mValues = new ContentValues();
        }

        public void bind(int index, int value) {
            mValues.put(mColumns.get(index - 1), value);
        }

        public void bind(int index, long value) {
            mValues.put(mColumns.get(index - 1), value);
        }

        /** @return the row id of the new row, or -1 on an error */
        public long execute() {
            long rowId = mDb.insert(mTableName, null, mValues);
            mValues = new ContentValues();
            return rowId;
        }

        public void close() {
        }
    }
}
