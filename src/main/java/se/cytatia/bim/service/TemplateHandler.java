package se.cytatia.bim.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.db.ThreadedRunnableDispatcher;
import se.cytatia.bim.db.TicketPatternStorage;
import se.cytatia.bim.domain.model.TicketPattern;

/**
 * Singleton that holds the ticket templates and picks the active one by server time. It notifies
 * subscribers and schedules the next check at the active template's end time.
 */
public class TemplateHandler {

	private static TemplateHandler mInstance = null;

	private Context context;

	private MyHandler mHandler = null;

	private TicketPattern activeTemplate = null;
	private TicketPatternStorage mTicketPatternStorage;
	/**
	 * This list holds the current subscribers to template state changes.
	 */
	private ArrayList<OnTemplateStateChange> templateSubscriberList;

	/**
	 * Task to handle the period revalidation of the template
	 */
	private final Runnable templateValidationRunnable = new Runnable() {

		// Validity is judged against the time keeper's server UTC time, not the device clock.
		public void run() {
			long time = BimConstants.getInstance().getTimeKeeper(context)
					.getCurrentServerUtcTime();
			activeTemplateHander(time);

		}
	};

	public TemplateHandler(Context context) {

		this.context = context;
		templateSubscriberList = new ArrayList<OnTemplateStateChange>();
		mTicketPatternStorage = new TicketPatternStorage(
				DatabaseAdapter.getInstance(context),
				new ThreadedRunnableDispatcher());
	}

	public static TemplateHandler getInstance(Context context) {

		if (mInstance == null) {
			mInstance = new TemplateHandler(context);
		}

		return mInstance;
	}

	/**
	 * Clearing the active template makes the next validation pick again from the updated cache.
	 */
	public synchronized void addToTemplatesCache(
			ArrayList<TicketPattern> templateList) {

		if (templateList != null) {
			mTicketPatternStorage.addToCache(templateList);
		}
		setActiveTemplate(null);
	}

	public void flushTemplatesCache() {
		mTicketPatternStorage.flushTemplatesCache();
	}

	/**
	 * Will return the current templates in cache, but NOTE that the list my be
	 * modified, so please consider running this in a synchronized fashion
	 */
	private synchronized List<TicketPattern> getTemplates() {
		return mTicketPatternStorage.getTicketPatterns();
	}
	
	public long getTemplateValidEndUTCTime (){
		return mTicketPatternStorage.getLastValidTemplateTime();
		
	}

	public TicketPattern getActiveTempate() {
		return activeTemplate;
	}

	private void setActiveTemplate(TicketPattern template) {

		activeTemplate = template;
	}

	/**
	 * Walks the cache in order and returns the first template whose end is after serverTime,
	 * making it active; one that ends at serverTime has ended, as activeTemplateHander counts it.
	 * Expired templates before it are removed from storage and the list. For example, with ends
	 * 100 and 200 and serverTime 150, the first is removed and the second becomes active. If all are expired, all are removed and null is returned.
	 */
	private TicketPattern updateTemplates(long serverTime) {

		TicketPattern tempActiveTemplate = null;
		List<TicketPattern> list = getTemplates();

		if (list.size() > 0) {
			Iterator<TicketPattern> it = list.iterator();

			while (it.hasNext()) {
				tempActiveTemplate = it.next();
				long endTime = tempActiveTemplate.getValidTime().getEnd()
						- serverTime;
				if (endTime > 0) {
					setActiveTemplate(tempActiveTemplate);

					return tempActiveTemplate;
				} else {
					mTicketPatternStorage.removePattern(tempActiveTemplate
							.get_Id());
					// This removes from the list returned by storage. The synchronized
					// getTemplates guards only the fetch, not this iteration.
					it.remove();
				}
			}
		}
		// no valid template was found
		return null;
	}

	private void activeTemplateHander(long time) {

		TicketPattern tempActiveTemplate = getActiveTempate();

		// With no active template, one is picked; if none exists, subscribers are told there is no
		// template.
		if (tempActiveTemplate == null) {

			tempActiveTemplate = updateTemplates(time);
			if (tempActiveTemplate == null) {

				// we need to alert the UI that we have a white ticket
				notifySubscribersAboutWhiteTicketPattern();
				return;
			}

		}

		long endTime = tempActiveTemplate.getValidTime().getEnd();

		// An ended template is replaced by the next valid one. If none is left, the UI is told
		// that there is no template.
		if (endTime <= time) {

			tempActiveTemplate = updateTemplates(time);
			if(tempActiveTemplate != null){
				for (int iter = 0; iter < templateSubscriberList.size(); iter++) {
					templateSubscriberList.get(iter).OnTemplateStateChanged(
							tempActiveTemplate);
				}
				runTemplateValidationAtTemplateEndTime(
						time, tempActiveTemplate.getValidTime().getEnd());
			} else {
				setActiveTemplate(null);
				notifySubscribersAboutWhiteTicketPattern();
			}
		} else {

			for (int iter = 0; iter < templateSubscriberList.size(); iter++) {
				templateSubscriberList.get(iter).OnTemplateStateChanged(
						tempActiveTemplate);
			}
			runTemplateValidationAtTemplateEndTime(time, endTime);

		}
	}

	private void notifySubscribersAboutWhiteTicketPattern() {

		// Every subscriber receives the null pattern.
		for (int iter = 0; iter < templateSubscriberList.size(); iter++) {
			templateSubscriberList.get(iter).OnTemplateStateChanged(null);
		}
	}

	/**
	 * Existing callbacks are removed first, so at most one validation is pending. The difference
	 * is used as a delay in milliseconds: for example, end 10000 with server time 4000 runs after
	 * 6000 ms. A delay of zero or less posts at once.
	 */
	void runTemplateValidationAtTemplateEndTime(long serverTime, long endtime) {
		if (mHandler == null) {
			// Created lazily, so it binds to the Looper of the thread that first schedules a
			// check.
			mHandler = new MyHandler(this);
		}
		mHandler.removeCallbacks(templateValidationRunnable);
		long timeFromNowToDeadline = endtime - serverTime;
		if (timeFromNowToDeadline > 0) {
			mHandler.postDelayed(templateValidationRunnable,
					timeFromNowToDeadline);
		} else {
			mHandler.post(templateValidationRunnable);
		}
	}

	public void registerForTemplateStatusChange(OnTemplateStateChange fListener) {

		try {
			templateSubscriberList.add(fListener);
			// With 0 and 0 the validation is posted at once, so the new subscriber learns the
			// current state.
			runTemplateValidationAtTemplateEndTime(0, 0);
		} catch (ClassCastException e) {
			throw new ClassCastException(fListener.toString()
					+ " must implement tf");
		}

	}

	public void removeForTemplateStatusChange(
			OnTemplateStateChange templateStatusListener) {

		int indexOfListenerInArray = templateSubscriberList
				.indexOf(templateStatusListener);

		if (indexOfListenerInArray >= 0) {
			templateSubscriberList.remove(indexOfListenerInArray);

		}
	}

	/**
	 * Static with a weak reference, so queued callbacks do not keep the TemplateHandler alive.
	 * Posted runnables run directly without passing through handleMessage.
	 */
	private static class MyHandler extends Handler {

		private final WeakReference<TemplateHandler> weakRef;

		public MyHandler(TemplateHandler tf) {
			weakRef = new WeakReference<TemplateHandler>(tf);
		}

		@Override
		public void handleMessage(Message msg) {
			TemplateHandler handler = weakRef.get();
			if (handler != null) {
			}
			super.handleMessage(msg);
		}

	}
}
