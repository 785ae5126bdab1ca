package se.cytatia.bim.db;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import se.cytatia.bim.db.tables.Table;
import se.cytatia.bim.db.tables.TicketTable;
import se.cytatia.bim.util.PrefUtil;

/**
 * Singleton open helper at schema version 7. Static flags track the one-time SQLCipher 3
 * migration.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "DatabaseHelper";
	private static final boolean DEBUG = false;
	public static final int DB_VERSION_1 = 1;
	public static final int DB_VERSION_2 = 2;
	public static final int DB_VERSION_3 = 3;
	public static final int DB_VERSION_4 = 4;
	public static final int DB_VERSION_5 = 5;
	public static final int DB_VERSION_6 = 6;
	public static final int DB_VERSION_7 = 7;
	private static boolean mHasReportedOneMigrationCheckError = false;
	private static DatabaseHelper mInstance = null;
	public static AtomicBoolean sHasHandledMigration = new AtomicBoolean(false);
	public static AtomicBoolean sIsMigrating = new AtomicBoolean(false);
	private static ReentrantLock sMigrationLock = new ReentrantLock();
	private final ArrayList<Table> mTableList;

	/**
	 * The first call's context, name and table list are used. Later arguments are ignored.
	 */
	public static DatabaseHelper getInstance(Context context, String databaseName, ArrayList<Table> tableList) {

		// Warn once if the helper is created before the migration has been handled
		if (!sHasHandledMigration.get() && !mHasReportedOneMigrationCheckError) {
			mHasReportedOneMigrationCheckError = true;
			Log.w("me", "v1c");
		}

		if (mInstance == null) {
			mInstance = new DatabaseHelper(context.getApplicationContext(), databaseName, tableList);
		}

		return mInstance;
	}

	private DatabaseHelper(Context context, String databaseName, ArrayList<Table> tableList) {
		// Raising this version means each Table.upgrade must handle the previous version.
		super(context, databaseName, null, DB_VERSION_7);
		mTableList = tableList;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		for (Table table : mTableList) {
			table.create(database);
		}
	}

	/**
	 * SQLiteOpenHelper calls this only when the stored version is below 7. Each table receives the
	 * old version and migrates itself from there.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int currentVersion) {

		if (oldVersion <= DB_VERSION_7) {
			for (Table table : mTableList) {
				table.upgrade(oldVersion, database);
			}
		} else {
			// Some migrations involve dropping the old database and create a
			// fresh instance.
			// Make sure any new migration take this into account.
			TicketTable.dropTable(database);
			onCreate(database);
		}

	}

	public static boolean isCurrentlyMigratingDatabase() {
		return sIsMigrating.get();
	}

	/**
	 * Holds the migration lock so this check cannot interleave with migrateDatabase. A missing
	 * file counts as already migrated, so a fresh install never runs cipher_migrate.
	 */
	public static boolean shouldDatabaseBeMigrated(Context context) {

		sMigrationLock.lock();

		boolean shouldMigrate;

		try {

			if (databaseExists(context)) {

				if (PrefUtil.getHasMigratedToSqlCipher3(context)) {
					shouldMigrate = false;
				} else {
					shouldMigrate = true;
				}
			} else {
				// This is either a new installation or the data has been
				// cleared.
				// Either way, don't do anything.
				shouldMigrate = false;
				// Make sure to mark this state as not having to migrate when
				// there
				// is no existing database.
				PrefUtil.setHasMigratedToSqlCipher3(context, true);
			}

		} finally {
			sMigrationLock.unlock();
		}
		// Stays false while a migration is still due, until migrateDatabase completes.
		sHasHandledMigration.set(!shouldMigrate);

		return shouldMigrate;
	}

	/**
	 * Holds the lock for the whole migration, so waitForMigrationToFinish blocks until it ends.
	 */
	public static void migrateDatabase(Context context) {

		sMigrationLock.lock();
		sIsMigrating.set(true);

		try {

			SQLiteDatabase.loadLibs(context);

			SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
				@Override
				public void preKey(SQLiteDatabase database) {
				}

				@Override
				public void postKey(SQLiteDatabase database) {

					database.rawExecSQL("PRAGMA cipher_migrate;");

				}
			};

			// TODO: if this ever changes them we need to handle each version
			// separately!
			SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DatabaseAdapter.DATABASE_NAME), DatabaseAdapter.PASSWORD, null, hook);

			// Opened only to trigger the migration. Normal access goes through DatabaseAdapter.
			database.close();

			// Only set this to true if the migration went ok
			PrefUtil.setHasMigratedToSqlCipher3(context, true);

		} catch (UnsatisfiedLinkError e) {
			// Native libraries unavailable; the migration is left undone

		} finally {
			sMigrationLock.unlock();

			// Reset after the lock is released, on every path, so that a failed migration leaves
			// no caller waiting for it.
			sIsMigrating.set(false);
			sHasHandledMigration.set(true);
		}
	}

	private static boolean databaseExists(Context context) {
		File file = context.getDatabasePath(DatabaseAdapter.DATABASE_NAME);
		return file != null && file.exists();
	}

	/**
	 * Blocks while another thread holds the migration lock, otherwise returns at once. A thread
	 * that already holds the lock does not wait.
	 */
	public static void waitForMigrationToFinish() {
		sMigrationLock.lock();
		sMigrationLock.unlock();
	}
}
