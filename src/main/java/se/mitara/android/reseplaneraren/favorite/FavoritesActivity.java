/*
 * Lists saved favorites in a drag-sortable list and returns one to the caller as an activity
 * result. A plain tap returns the favorite as saved; the adapter's OnReturnListener returns it
 * with its points swapped. An edit action mode turns off taps, puts the adapter in edit mode and
 * offers adding a new favorite. Each drop or remove first writes to AwesomeFavoriteStore and then
 * rebuilds the adapter from a fresh load, so list positions match store indexes.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleFloatViewManager;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.EmptyView;
import se.mitara.android.reseplaneraren.ogt.R;

public class FavoritesActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        DragSortListView.DropListener, DragSortListView.RemoveListener, FavoriteListAdapter.OnReturnListener {

    private DragSortListView listView;
    private EmptyView emptyView;

    private ActionMode actionMode;

    private DragSortController touchListener;

    private FavoriteListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.favorites_list);

        emptyView = (EmptyView) findViewById(android.R.id.empty);
        emptyView.setText(R.string.no_saved_favorites);
        listView = (DragSortListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(emptyView);

        touchListener = createDragController(listView);

        SimpleFloatViewManager floatViewManager = new SimpleFloatViewManager(listView);
        floatViewManager.setBackgroundColor(Color.parseColor("#4bb0de"));

        listView.setFloatViewManager(floatViewManager);
        // The controller also serves as the list's touch listener, which is how it sees touches on
        // the drag handle.
        listView.setOnTouchListener(touchListener);
        listView.setDragEnabled(true);
        listView.setDropListener(this);
        listView.setRemoveListener(this);
    }

    public DragSortController createDragController(DragSortListView listView) {
        DragSortController dragSortController = new DragSortController(listView);
        // Dragging starts only from the drag_handle view and begins on touch-down; sorting is on
        // and removal by gesture is off.
        dragSortController.setDragHandleId(R.id.drag_handle);
        dragSortController.setRemoveEnabled(false);
        dragSortController.setSortEnabled(true);
        dragSortController.setDragInitMode(DragSortController.ON_DOWN);
        return dragSortController;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so a favorite added in NewFavoriteActivity shows up on return.
        refreshList();
    }

    private void refreshList() {
        ArrayList<AwesomeFavorite> favorites = AwesomeFavoriteStore.loadFavorites();
        adapter = new FavoriteListAdapter(this, favorites, this);
        // A new adapter starts outside edit mode, so it is told whether the action mode is still
        // open.
        adapter.setEditMode(actionMode != null);
        listView.setAdapter(adapter);
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.favorites_menu, menu);

        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_edit:
                startEditMode();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void startEditMode() {
        // Taps must not return a favorite while editing; onDestroyActionMode restores the
        // listener.
        listView.setOnItemClickListener(null);
        actionMode = startActionMode(actionModeCallback);
        adapter.setEditMode(true);
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(R.string.edit_favorites);
            mode.setTitle("    " + mode.getTitle());
            listView.invalidateViews();

            getSupportMenuInflater().inflate(R.menu.favorite_context_menu, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = true;

            switch (item.getItemId()) {
                case R.id.menu_done:
                    mode.finish();
                    break;
                case R.id.menu_search:
                    // Opens the add screen without asking for a result; the new favorite is picked
                    // up by the reload in onResume.
                    Intent intent = new Intent(FavoritesActivity.this, NewFavoriteActivity.class);
                    startActivity(intent);
                    break;
                default:
                    handled = false;
                    break;
            }

            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            listView.setOnItemClickListener(FavoritesActivity.this);
            actionMode = null;
            // Rebuilds the adapter so it leaves edit mode. actionMode must be null first, because
            // refreshList reads it.
            refreshList();
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns the tapped favorite in its saved direction.
        returnFavorite(adapter.getItem(position), false);
        finish();
    }

    /**
     * The swap changes only this loaded copy; it is not saved back to AwesomeFavoriteStore. The result
     * extra keys are "favorite" and "transport_mode_description".
     */
    protected void returnFavorite(AwesomeFavorite favorite, boolean swap) {
        Intent i = new Intent();
        if (swap) {
            favorite.swap();
        }
        i.putExtra("favorite", favorite);
        // The planner shows the favorite's transport modes, which it holds as its subtitle.
        i.putExtra("transport_mode_description", favorite.subtitle);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void remove(int which) {
        // which is a list position; it maps to the store because the adapter holds the list from
        // the last load.
        AwesomeFavoriteStore.removeFavorite(this, adapter.getItem(which));
        refreshList();
    }

    @Override
    public void drop(int from, int to) {
        // The list view's from and to positions go straight to moveFavorite, which uses the same
        // remove-then-insert index rule.
        AwesomeFavoriteStore.moveFavorite(from, to);
        refreshList();
    }

    @Override
    public void onReturn(AwesomeFavorite favorite) {
        // Called by the adapter with a favorite to return reversed, from becoming to and to
        // becoming from.
        returnFavorite(favorite, true);
        finish();
    }

}
