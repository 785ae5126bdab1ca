package se.mitara.android.reseplaneraren;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of the app's screens: a fragment activity with the action bar of the app's theme.
 */
public class BaseActivity extends SherlockFragmentActivity {

	/**
	 * The platform hands a layout's fragment tag to its own fragment manager through this method,
	 * which support-v4 r7 does not override; a support fragment goes to r7's handler instead.
	 */
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		if ("fragment".equals(name)) {
			String fname = attrs.getAttributeValue(null, "class");
			if (fname == null) {
				fname = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
			}
			try {
				if (android.support.v4.app.Fragment.class.isAssignableFrom(Class.forName(fname, false, getClassLoader()))) {
					return onCreateView(name, context, attrs);
				}
			} catch (ClassNotFoundException e) {
				// left to the platform, which reports it
			}
		}
		return super.onCreateView(parent, name, context, attrs);
	}
}
