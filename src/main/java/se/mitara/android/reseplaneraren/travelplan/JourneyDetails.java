/*
 * Lists the legs of a Journey passed as a serializable extra and offers actions on it. onCreate
 * fills a RouteListAdapter with each route link, labelled with the from and to names from the
 * intent; tapping a leg that has details starts RouteLinkDetailsActivity with its route link key
 * and line description. The options menu starts the route map with the journey's result key and
 * sequence number, shows a PriceListDialog of the prices, or starts the ticket purchase in
 * RegisterActivity with the current language and the first price's ticket key.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import se.cytatia.bim.RegisterActivity;
import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.travelplan.xml.Journey;
import se.mitara.android.reseplaneraren.travelplan.xml.RouteLink;

/**
 * The legs of one journey. A leg with details opens its stops; the menu opens the journey's map,
 * its prices and, when tickets are sold for it, the ticket purchase.
 */
public class JourneyDetails extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * The extra key under which callers put the Journey; TravelAlternatives.showJourney uses it.
	 */
	public static final String JOURNEY = "journey";

	private Journey journey;
	private RouteListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.journey_details);
		setTitle(R.string.journey_details_title);

		// The intent must carry a journey under this key, as the loop below reads its route links.
		journey = (Journey) getIntent().getSerializableExtra(JOURNEY);
		adapter = new RouteListAdapter(this, getIntent().getStringExtra("from_name"), getIntent().getStringExtra("to_name"));
		for (RouteLink link : journey.routeLinks) {
			adapter.addRoute(link);
		}
		ListView listView = (ListView) findViewById(R.id.journey_details_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		RouteLink link = (RouteLink) adapter.getItem(position);
		// Legs without details ignore taps.
		if (link.hasDetails()) {
			Intent intent = new Intent(this, RouteLinkDetailsActivity.class);
			intent.putExtra("route_link_key", link.line.routeLinkKey);
			intent.putExtra("title", link.line.getLineDescription());
			startActivity(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.journey_details, menu);
		// Prices count only when the list exists and has an entry.
		boolean hasPrices = journey.prices != null && !journey.prices.isEmpty();
		menu.findItem(R.id.menu_show_prices).setVisible(hasPrices);
		// Purchase requires prices as well as an available ticket, which gives the buy case below
		// a first price to read.
		menu.findItem(R.id.menu_buy_ticket).setVisible(hasPrices && journey.isTicketAvailable());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_show_map: {
			Intent intent = new Intent(this, RouteMapActivity.class);
			intent.putExtra("from", getIntent().getStringExtra("from_name"));
			intent.putExtra("to", getIntent().getStringExtra("to_name"));
			intent.putExtra("key", journey.journeyResultKey);
			intent.putExtra("seq", journey.sequenceNo);
			startActivity(intent);
			return true;
		}
		case R.id.menu_show_prices:
			// The dialog gets the journey's price list; its fragment manager tag is "prices".
			new PriceListDialog(journey.prices).show(getSupportFragmentManager(), "prices");
			return true;
		case R.id.menu_buy_ticket: {
			Intent intent = new Intent(this, RegisterActivity.class);
			// The action string selects the purchase flow in RegisterActivity.
			intent.setAction("se.cytatia.bim.ticketpurchase.START");
			Bundle b = new Bundle();
			b.putString(AppConfig.languageParam, AppConfig.currentLanguage());
			// Only the first price's ticket key is sent.
			b.putString("JourneyTicketKey", journey.prices.get(0).journeyTicketKey);
			intent.putExtras(b);
			startActivity(intent);
			return true;
		}
		}
		// Other items go to the base class.
		return super.onOptionsItemSelected(item);
	}
}
