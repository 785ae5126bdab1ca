package se.mitara.android.reseplaneraren;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of the app's screens: a fragment activity with the action bar of the app's theme.
 */
public class BaseActivity extends SherlockFragmentActivity {
}
