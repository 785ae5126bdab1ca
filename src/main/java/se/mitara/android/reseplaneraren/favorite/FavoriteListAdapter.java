/*
 * Binds a list of AwesomeFavorite items to two-line rows, each with a title, a subtitle and three
 * icons, and recycles row views through a ViewHolder kept in the view's tag. A flag switches every
 * bound row between two looks. The normal look has a return button that passes the row's favorite
 * to the OnReturnListener. The edit look has a drag handle and a remove button, which asks for
 * confirmation, then deletes the favorite from AwesomeFavoriteStore and from the backing list and
 * redraws.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.ogt.R;

public class FavoriteListAdapter extends ArrayAdapter<AwesomeFavorite> {

    private LayoutInflater inflater;
    /**
     * The same list is handed to the superclass, so removing from it here also removes the row the
     * adapter shows.
     */
    private ArrayList<AwesomeFavorite> favorites;
    private int layoutResource = R.layout.favorite_two_line_list_item;
    protected OnReturnListener listener;
    private boolean editMode;

    /**
     * The context must be an Activity, because its layout inflater is obtained by casting.
     */
    public FavoriteListAdapter(Context context, ArrayList<AwesomeFavorite> favorites, FavoriteListAdapter.OnReturnListener listener) {
        super(context, R.layout.favorite_two_line_list_item, favorites);
        inflater = ((Activity) context).getLayoutInflater();
        this.favorites = favorites;
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(layoutResource, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.removeButton = (ImageView) convertView.findViewById(R.id.refresh);
            viewHolder.title = (TextView) convertView.findViewById(R.id.text);
            viewHolder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            viewHolder.returnButton = (ImageView) convertView.findViewById(R.id.retur);
            viewHolder.dragHandle = (ImageView) convertView.findViewById(R.id.drag_handle);
            // The holder rides in the tag so that a recycled row skips the findViewById lookups.
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final AwesomeFavorite favorite = getItem(position);

        viewHolder.title.setText(favorite.getTitle());
        viewHolder.subtitle.setText(favorite.getSubtitle());
        // The favorite goes in the button's tag instead of being looked up by position, so a click
        // acts on whatever favorite the row showed when it was last bound. The listeners are set
        // again on every bind for the same reason.
        viewHolder.removeButton.setTag(favorite);
        viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                final AwesomeFavorite listFavorite = (AwesomeFavorite) v.getTag();

                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(R.string.remove_favorite_journey);
                builder.setMessage(R.string.remove_favorite_journey_message);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AwesomeFavoriteStore.removeFavorite(getContext(), listFavorite);
                        // Removing from the backing list before notifyDataSetChanged is what makes
                        // the row disappear; the store call alone does not change what is shown.
                        favorites.remove(listFavorite);
                        notifyDataSetChanged();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        viewHolder.returnButton.setTag(favorite);
        viewHolder.returnButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AwesomeFavorite f = (AwesomeFavorite) v.getTag();
                listener.onReturn(f);
            }
        });

        // Both branches set all three views, because a recycled row may still carry the other
        // mode's visibility.
        if (isEditMode()) {
            viewHolder.dragHandle.setVisibility(View.VISIBLE);
            viewHolder.returnButton.setVisibility(View.GONE);
            viewHolder.removeButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.dragHandle.setVisibility(View.GONE);
            viewHolder.returnButton.setVisibility(View.VISIBLE);
            viewHolder.removeButton.setVisibility(View.GONE);
        }

        // The return icon is tinted black on each bind, and a button with no drawable is left as
        // it is.
        Drawable returnIcon = viewHolder.returnButton.getDrawable();
        if (returnIcon != null)
            DrawableCompat.setTint(returnIcon, Color.BLACK);

        return convertView;
    }

    /**
     * Only rows bound after this call change their look, so the caller has to trigger a rebind,
     * for example with notifyDataSetChanged, to update the rows already visible.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean isEditMode() {
        return this.editMode;
    }

    public interface OnReturnListener {
        void onReturn(AwesomeFavorite favorite);
    }

    static class ViewHolder {
        ImageView removeButton;
        public TextView subtitle;
        TextView title;
        public ImageView returnButton;
        ImageView dragHandle;
    }
}
