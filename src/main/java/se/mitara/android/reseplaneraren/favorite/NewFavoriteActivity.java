/*
 * Screen opened from the favorites edit mode to add a favorite; it only sets new_favorite_activity
 * as its content view.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.os.Bundle;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.ogt.R;

public class NewFavoriteActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_favorite_activity);
    }
}
