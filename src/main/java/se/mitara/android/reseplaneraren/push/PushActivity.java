/*
 * Shows the device's push subscriptions in a list and lets the user open, add or remove them.
 * SubscriptionsLoader calls PushRegistry.register(), then fetches and parses the subscription XML
 * off the main thread. onLoadFinished passes the result to onSubscriptionsLoaded, which fills the
 * list through showSubscriptions or shows an error. RemoveSubscriptionTask calls the server once
 * per subscription and, on success, drops those items from the adapter's current list instead of
 * reloading. The adapter field is shared by these paths and by the options menu, which reads it to
 * pick the seq for a new subscription.
 */
package se.mitara.android.reseplaneraren.push;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.EmptyView;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.push.data.SubscriptionsParser;
import se.mitara.android.reseplaneraren.push.data.SubscriptionsResponse;
import se.mitara.android.reseplaneraren.timetables.TimetablesBaseActivity;
import se.mitara.android.reseplaneraren.util.DialogHelper;
import se.mitara.android.reseplaneraren.util.TravelUtils;
import se.mitara.android.reseplaneraren.ogt.R;

public class PushActivity extends TimetablesBaseActivity implements
		LoaderManager.LoaderCallbacks,
		AdapterView.OnItemClickListener {
	private ListView listView;
	private EmptyView emptyView;
	/**
	 * Null until a load or an added subscription first builds it. showSubscriptions replaces it
	 * rather than updating it.
	 */
	private SubscriptionAdapter adapter;

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The raw LoaderCallbacks type hands over data as Object. onCreateLoader only creates a
		// SubscriptionsLoader, so the result is a SubscriptionsResponse or null.
		onSubscriptionsLoaded(loader, (SubscriptionsResponse) data);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timetable_list);

		emptyView = (EmptyView) findViewById(android.R.id.empty);
		// The text is set again in showSubscriptions because a failed load swaps it for the server
		// error message.
		emptyView.setText(R.string.no_saved_subscriptions);

		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		// ListView shows emptyView while no adapter is set or the adapter has no items, so this
		// text also covers the time before the first load.
		listView.setEmptyView(emptyView);

	}

	@Override
	public void onResume() {
		super.onResume();
		// onCreate starts no load, so this performs the first fetch. Every later resume, such as
		// coming back from another screen, fetches the list from the server again.
		reloadSubscriptions();
	}

	private void showSubscriptions(ArrayList<SubscriptionInfo> subscriptions) {
		emptyView.setText(R.string.no_saved_subscriptions);
		adapter = new SubscriptionAdapter(this, subscriptions);
		listView.setAdapter(adapter);

		// Makes onPrepareOptionsMenu run again, so the search item appears once an adapter exists.
		supportInvalidateOptionsMenu();
	}

	/**
	 * Removes subscriptions on a background thread under an indeterminate dialog that cannot be
	 * cancelled. The requested items are kept in the subscriptions field, so onPostExecute can
	 * drop exactly those from the list.
	 */
	private class RemoveSubscriptionTask
			extends
			AsyncTask<SubscriptionInfo, Integer, SubscriptionsResponse> {

		private ProgressDialog progressDialog;
		private ArrayList<SubscriptionInfo> subscriptions;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(PushActivity.this,
					getString(R.string.unregistering_subscription),
					getString(R.string.loading), true, false);
		}

		@Override
		protected SubscriptionsResponse doInBackground(SubscriptionInfo... infos) {
			return removeSubscriptions(infos);
		}

		@Override
		protected void onPostExecute(SubscriptionsResponse response) {
			showRemoveResult(response);
		}

		protected SubscriptionsResponse removeSubscriptions(
				SubscriptionInfo... infos) {
			try {

				// Written on the background thread and read on the UI thread in showRemoveResult,
				// which AsyncTask runs after doInBackground returns.
				subscriptions = new ArrayList<SubscriptionInfo>(
						Arrays.asList(infos));
				SubscriptionsResponse response = null;

				// Each subscription gets its own request, in order. response holds only the latest
				// parsed result, and the loop stops early only when the parser yields null. With
				// no infos the loop never runs and null is returned, which is reported as a
				// connection error.
				for (SubscriptionInfo info : subscriptions) {
					final InputStream urlResponse = TravelUtils
							.openUrl(AppConfig.baseUrl
									+ "1/removePush.aspx?dev="
									+ ReseplanerarenApplication
											.getRegistrationId() + "&Seq="
									+ info.seq);

					final SAXParserFactory spf = SAXParserFactory.newInstance();
					final SAXParser sp;
					sp = spf.newSAXParser();
					final XMLReader xr = sp.getXMLReader();
					// Must run before parse, since reader features are fixed once parsing starts.
					disableExternalEntities(xr);
					SubscriptionsParser parser = new SubscriptionsParser();

					xr.setContentHandler(parser);
					try {
						xr.parse(new InputSource(urlResponse));
					} finally {
						// Closes the stream even when parsing throws.
						urlResponse.close();
					}

					response = parser.getResponse();
					if (response == null) {
						break;
					}
				}

				return response;
			} catch (final MalformedURLException e) {
				e.printStackTrace();
			} catch (final ProtocolException e) {
				e.printStackTrace();
			} catch (final IOException e) {
				e.printStackTrace();
			} catch (final SAXException e) {
				e.printStackTrace();
			} catch (final ParserConfigurationException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void showRemoveResult(SubscriptionsResponse response) {
			// Dismissed first so the dialog goes away on every branch.
			progressDialog.dismiss();
			if (response != null) {
				// Any nonzero code counts as a server error here, and the list is left unchanged.
				if (response.errorCode != 0) {
					DialogHelper.showErrorDialog(PushActivity.this,
							response.errorCode, response.errorMessage);
				} else {
					// Starts from the adapter's item list, or an empty list when no adapter exists
					// yet. The removed items are matched with List.remove.
					ArrayList items = new ArrayList<SubscriptionInfo>();
					if (adapter != null) {
						items = adapter.getItems();
					}

					for (SubscriptionInfo info : subscriptions) {
						items.remove(info);
					}

					showSubscriptions(items);
				}
			} else {
				DialogHelper.showConnectionErrorDialog(PushActivity.this);
			}
		}

	}

	public void unsubscribe(SubscriptionInfo info) {
		// A new task is created per call because an AsyncTask instance can execute only once.
		new RemoveSubscriptionTask().execute(info);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.push_menu, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The search item stays hidden until an adapter has been set, that is, until a load or an
		// add has succeeded.
		if (listView.getAdapter() == null) {
			menu.findItem(R.id.menu_search).setVisible(false);
		} else {
			menu.findItem(R.id.menu_search).setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_search:
			// An empty registration id stops the add flow with an error dialog. The return also
			// skips the super call that other items reach.
			if (ReseplanerarenApplication.getRegistrationId().isEmpty()) {
				DialogHelper
						.showErrorDialog(
								this,
								getString(R.string.subscription_no_google_account_error_msg),
								999);
				return handled;
			} else {
				// Nothing happens while no adapter exists.
				if (adapter != null) {
					final Intent intent = new Intent(this,
							NewPrenumerationActivity.class);

					// The new seq is one more than the largest existing seq, with a floor of 1.
					// For example, seqs 2 and 5 give 6, and an empty list gives 2.
					int seq = 1;
					for (PushListItem listItem : adapter.getItems()) {
						// This cast assumes every adapter item is a SubscriptionInfo.
						final SubscriptionInfo subscription = (SubscriptionInfo) listItem;
						if (subscription.seq > seq)
							seq = subscription.seq;
					}

					intent.putExtra("extra_seq", seq + 1);
					// onActivityResult checks only resultCode, not this request code.
					startActivityForResult(intent, 1);
				}
			}
			break;
		case R.id.menu_settings:
			final Intent intent = new Intent(this,
					PushPreferencesActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}

		// The super result replaces handled for every item that gets here.
		handled = super.onOptionsItemSelected(item);
		return handled;
	}

	private void reloadSubscriptions() {
		// Destroying the loader first means initLoader creates a new one rather than returning the
		// existing loader with its old result. SubscriptionsLoader does not start itself, so
		// forceLoad is what begins the fetch.
		getSupportLoaderManager().destroyLoader(0);
		getSupportLoaderManager().initLoader(0, null, this).forceLoad();
		// Paired with hideProgress in onSubscriptionsLoaded.
		showProgress();
	}

	@Override
	protected void onNetworkStateChanged(Boolean networkStateAvailable) {
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		SubscriptionInfo info = (SubscriptionInfo) adapter.getItem(position);

		Intent intent = new Intent(this, PushDetailActivity.class);
		// Sent as a String because PushDetailActivity reads the extra with getString.
		intent.putExtra("seq", "" + info.seq);
		startActivity(intent);
	}

	@Override
	public Loader<SubscriptionsResponse> onCreateLoader(int id, Bundle args) {
		return new SubscriptionsLoader(this);
	}

	/**
	 * As a static nested class it holds no reference to the activity, only the context passed to
	 * the loader.
	 */
	public static class SubscriptionsLoader extends
			AsyncTaskLoader<SubscriptionsResponse> {

		public SubscriptionsLoader(Context context) {
			super(context);
		}

		@Override
		public SubscriptionsResponse loadInBackground() {
			return loadSubscriptions();
		}

		public SubscriptionsResponse loadSubscriptions() {
			SubscriptionsResponse result = null;
			try {
				// Runs before the registration id is read into the request URL.
				PushRegistry.register();

				String url = AppConfig.baseUrl
						+ "1/getprenumerations.aspx?dev="
						+ ReseplanerarenApplication.getRegistrationId();

				final InputStream in = TravelUtils.openUrl(url);

				final SAXParserFactory spf = SAXParserFactory.newInstance();
				final SAXParser sp;
				sp = spf.newSAXParser();
				final XMLReader xr = sp.getXMLReader();
				disableExternalEntities(xr);
				SubscriptionsParser parser = new SubscriptionsParser();

				xr.setContentHandler(parser);
				try {
					xr.parse(new InputSource(in));
				} finally {
					in.close();
				}

				// result stays null if any exception was caught.
				result = parser.getResponse();

			} catch (final MalformedURLException e) {
				e.printStackTrace();
			} catch (final ProtocolException e) {
				e.printStackTrace();
			} catch (final IOException e) {
				e.printStackTrace();
			} catch (final SAXException e) {
				e.printStackTrace();
			} catch (final ParserConfigurationException e) {
				e.printStackTrace();
			}

			return result;
		}

	}

	public void onSubscriptionsLoaded(
			Loader<SubscriptionsResponse> subscriptionsLoader,
			SubscriptionsResponse data) {
		hideProgress();

		if (data != null) {
			// Only positive codes count as errors here. A zero or negative code shows the list.
			if (data.errorCode > 0) {
				DialogHelper.showErrorDialog(this, data.errorMessage,
						data.errorCode);
			} else {

				showSubscriptions(data.subscriptions);
			}
		} else {
			// On failure, the empty view shows the load error text. The adapter from any earlier
			// load is kept, and the menu is refreshed.
			DialogHelper.showConnectionErrorDialog(this);
			emptyView.setText(R.string.could_not_load_information_from_server_error_message);
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onLoaderReset(Loader arg0) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The added subscription is appended to the current items and the adapter is rebuilt,
		// without a server reload.
		if (resultCode == RESULT_OK) {
			SubscriptionInfo subscription = (SubscriptionInfo) data
					.getSerializableExtra("extra_prenumeration_added");

			ArrayList items = new ArrayList<SubscriptionInfo>();
			if (adapter != null) {
				items = adapter.getItems();
			}

			items.add(subscription);
			showSubscriptions(items);
		}
	}

	// Keeps the parser from resolving external entities in the server response.
	private static void disableExternalEntities(XMLReader reader) {
		// The two standard SAX flags are set one at a time, so a parser that rejects one still
		// gets the other.
		String[] features = { "http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities" };
		for (String feature : features) {
			try {
				reader.setFeature(feature, false);
			} catch (SAXException e) {
				// Feature not supported by this parser.
			}
		}
	}
}
