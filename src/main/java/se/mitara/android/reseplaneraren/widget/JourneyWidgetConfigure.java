/*
 * Configures a new journey widget: it starts FavoritesActivity and, when a favorite is picked,
 * saves it for the widget id and redraws the widget before returning OK.
 */
package se.mitara.android.reseplaneraren.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import se.mitara.android.reseplaneraren.favorite.AwesomeFavorite;
import se.mitara.android.reseplaneraren.favorite.FavoritesActivity;

/**
 * Runs when a journey widget is added: the user picks a favorite in FavoritesActivity, and the
 * widget keeps it and shows its first departure.
 */
public class JourneyWidgetConfigure extends Activity {
    private int widgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Canceled is set first, so a user who leaves without picking reports canceled to the
        // widget host.
        setResult(RESULT_CANCELED);
        // This runs only on first creation, so a recreated activity doesn't open the picker a
        // second time.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(this, FavoritesActivity.class), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            JourneyWidgetProvider.setFavorite(this, widgetId, (AwesomeFavorite) data.getSerializableExtra("favorite"));
            JourneyWidgetProvider.update(getApplicationContext(), AppWidgetManager.getInstance(this), widgetId);
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        }
        // Finishes in either case; without OK, the canceled result stays.
        finish();
    }
}
