/*
 * Base for preference screens: after the superclass setup, it passes the stored language
 * preference to Localizer.update so the screen's strings follow that setting.
 */
package se.cytatia.bim;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.PrefUtil;

public class LocalizableSherlockPrefsActivity extends SherlockPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Localizer.update(this, PrefUtil.getApplicationLangPref(this));
    }
}
