package se.cytatia.bim.bimguide;

import android.app.Activity;

/**
 * Declares no overrides, so it behaves as a plain Activity.
 */
public class GuidePagerActivity extends Activity {}
