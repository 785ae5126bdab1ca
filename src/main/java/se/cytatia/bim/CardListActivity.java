/*
 * Hosts a CardListFragment under an action bar titled from card_list_title_str, and reports the
 * screen's start and stop to EasyTracker. It implements OnBimActivityFragmentListener so the
 * fragment has a host to call. Of those methods, getBimActionBar returns the support action bar,
 * getPanHash and getActiveCardhash return null, and the other callbacks do nothing.
 */
package se.cytatia.bim;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.fragment.CardListFragment;

/*
 * Activity that contains the CardListFragment
 */
public class CardListActivity extends LocalizableSherlockFragmentActivity implements
        OnBimActivityFragmentListener {

    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_list_activity);

        fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        CardListFragment cardListFragment = new CardListFragment();
        // The code uses replace rather than add, so each onCreate puts a fresh fragment into
        // card_list_main, even after recreation when the manager may already hold a restored one.
        fragmentTransaction.replace(R.id.card_list_main, cardListFragment);
        fragmentTransaction.commit();

        setUpActionBar(getBimActionBar());
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        finish();
    }

    /**
     * Hides the up affordance and the icon but keeps the home button enabled, with the title taken
     * from a string resource.
     */
    private void setUpActionBar(ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getString(R.string.card_list_title_str));
        actionBar.setIcon(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Started here and stopped in onStop, so tracking covers only the time the activity is
        // visible.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onFinish(int finishMsgId) {
    // Ignore result
    }

    @Override
    public void enableProgressBar(boolean enabled) {
    // Ignore

    }

    @Override
    public void onMessage(int messageId) {
    // Ignore
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing to do  
        return true;
    }

    /**
     * Returns null, so a fragment calling this in this activity gets no card list.
     */
    @Override
    public ArrayList<CreditCardInfo> getPanHash() {
        return null;
    }

    @Override
    public String getActiveCardhash() {
        return null;
    }

    @Override
    public ActionBar getBimActionBar() {
        return getSupportActionBar();
    }

    @Override
    public void setActiveCreditCardInfo(CreditCardInfo creditCard) {
        
    }
}
