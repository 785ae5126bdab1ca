package se.cytatia.bim;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.PrefUtil;

/**
 * An extension of SherlockFragmentActivity.
 * Should be used by activities which want to keep up-to-date local strings.
 *
 */
public class LocalizableSherlockFragmentActivity extends SherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved language preference is applied on every create, after super.onCreate.
        // Subclasses that inflate after calling super therefore get the updated strings.
        Localizer.update(this, PrefUtil.getApplicationLangPref(this));
    }
}
