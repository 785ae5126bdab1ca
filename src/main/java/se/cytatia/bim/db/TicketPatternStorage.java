package se.cytatia.bim.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import se.cytatia.bim.domain.model.TicketPattern;

/**
 * Keeps ticket patterns in memory ordered by get_Id. Database deletes run later on the dispatcher,
 * and mDatabaseAccessLock serializes this class's database reads and writes.
 */
public class TicketPatternStorage {

	private static final String TAG = "TicketPatternStorage";
	private static final boolean DEBUG = false;

	/**
	 * Orders by get_Id ascending. The explicit comparisons avoid turning a long difference into an
	 * int.
	 */
	private static final Comparator<TicketPattern> mAscendingIdComparator = new Comparator<TicketPattern>() {
		@Override
		public int compare(TicketPattern lhs, TicketPattern rhs) {
			return (lhs.get_Id() < rhs.get_Id()) ? -1 : (lhs.get_Id() > rhs.get_Id()) ? 1 : 0;
		}
	};

	private ThreadedRunnableDispatcher mThreadedRunnableDispatcher;
	private DatabaseAdapter mDatabaseAdapter;
	/**
	 * Starts dirty, so the first read loads from the database.
	 */
	private boolean mCacheIsDirty = true;
	private List<TicketPattern> mAllPatternsCache;
	private ReentrantLock mDatabaseAccessLock = new ReentrantLock();

	public TicketPatternStorage(DatabaseAdapter dba, ThreadedRunnableDispatcher threadedRunnableDispatcher) {
		mDatabaseAdapter = dba;
		mThreadedRunnableDispatcher = threadedRunnableDispatcher;
	}

	/**
	 * Returns a copy, so callers can change the list without touching the cache.
	 */
	public synchronized List<TicketPattern> getTicketPatterns() {

		if (mCacheIsDirty) {
			updateCache();
		}
		return new ArrayList<TicketPattern>(mAllPatternsCache);
	}

	/**
	 * IMPORTANT! Only use this in conjunction with {@link #flushTemplatesCache()}
	 */
	public synchronized void addToCache(List<TicketPattern> ticketPatterns) {
		// The cache should only be dirty at the moment we setup the app,
		// otherwise the flag
		// should have been set to clean from the previous update of the cache
		if (mCacheIsDirty) {
			updateCache();
		}
		// Appended without sorting, so id order holds only if the new patterns have higher ids.
		mAllPatternsCache.addAll(ticketPatterns);
	}

	/**
	 * Leaves an empty, clean cache. Reads then return nothing until addToCache, without querying
	 * the database.
	 */
	public synchronized void flushTemplatesCache() {
		if (mAllPatternsCache != null) {
			mAllPatternsCache.clear();
		} else {
			// The cache may not have been created yet
			mAllPatternsCache = new ArrayList<TicketPattern>();
		}

		mCacheIsDirty = false;
	}

	/**
	 * The cache changes at once, while the database row is deleted later on the dispatcher thread.
	 */
	public synchronized void removePattern(final long patternId) {

		if (mCacheIsDirty) {
			updateCache();
		}

		// Remove the pattern from the cache and this way we don't have to reset the isDirty flag
		for (int i = 0; i < mAllPatternsCache.size(); i++) {
			if (mAllPatternsCache.get(i).get_Id() == patternId) {
				mAllPatternsCache.remove(i);

				break;
			}
		}

		mThreadedRunnableDispatcher.dispatch(new Runnable() {

			@Override
			public void run() {

				mDatabaseAccessLock.lock();

				try {
					mDatabaseAdapter.deleteTemplate(patternId);

				} finally {
					mDatabaseAccessLock.unlock();
				}
			}
		});

	}

	/**
	 * Returns the end time of the pattern with the highest id, or 0 when there are no patterns.
	 */
	public synchronized long getLastValidTemplateTime() {

		if (mCacheIsDirty) {
			updateCache();
		}

		long lastValidTemplateTime = 0;

		if (mAllPatternsCache != null && mAllPatternsCache.size() > 0) {
			TicketPattern pattern = mAllPatternsCache.get(mAllPatternsCache.size() - 1);
			lastValidTemplateTime = pattern.getValidTime().getEnd();

		} else {
			lastValidTemplateTime = 0;
		}

		return lastValidTemplateTime;
	}

	/**
	 * Replaces the cache with a fresh sorted list from the database and marks it clean.
	 */
	private void updateCache() {
		mDatabaseAccessLock.lock();

		try {

			mAllPatternsCache = mDatabaseAdapter.getTicketPatterns();
			Collections.sort(mAllPatternsCache, mAscendingIdComparator);

			mCacheIsDirty = false;

		} finally {
			mDatabaseAccessLock.unlock();
		}

	}
}
