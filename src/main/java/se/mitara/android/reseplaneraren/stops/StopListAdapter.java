/*
 * Supplies list rows for a list of points: setPoints copies the given list and asks the list to
 * redraw, and getView fills one row per point. Each row shows the point's name and its type label
 * and, when the adapter was built with showGlobes, a globe image. Tapping the globe starts Stopmap
 * for a result, with a one-point list under the "points" extra. Item ids are the row positions.
 */
package se.mitara.android.reseplaneraren.stops;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

/**
 * The rows of the stop search: each point's name and kind, and with globes a button that shows the
 * point on the map.
 */
public class StopListAdapter extends BaseAdapter {
	private final Context context;
	private final LayoutInflater inflater;
	private final boolean showGlobes;
	ArrayList<Point> points = new ArrayList<Point>();

	public StopListAdapter(Context context, boolean showGlobes) {
		this.context = context;
		this.showGlobes = showGlobes;
		// Made once from the context; getView inflates new rows with it.
		inflater = LayoutInflater.from(context);
	}

	public void setPoints(List<Point> points) {
		// A copy, so later changes to the caller's list do not reach the rows.
		this.points = new ArrayList<Point>(points);
		notifyDataSetChanged();
	}

	public ArrayList<Point> getPoints() {
		return points;
	}

	public Point getPoint(int position) {
		return points.get(position);
	}

	public void clear() {
		points.clear();
	}

	@Override
	public int getCount() {
		return points.size();
	}

	@Override
	public Object getItem(int position) {
		return getPoint(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Recycled rows are reused as they are, and every field below is set again so no value
		// from an earlier point remains.
		if (view == null) {
			view = inflater.inflate(R.layout.refined_stop_adapter_grouprow, parent, false);
		}
		Point point = getPoint(position);
		((TextView) view.findViewById(R.id.kalle)).setText(point.name);
		TextView kind = (TextView) view.findViewById(R.id.subtitle);
		kind.setText(point.getTypeDescriptionLabel(context));
		kind.setVisibility(View.VISIBLE);

		ImageView globe = (ImageView) view.findViewById(R.id.glob);
		// The point is stored on the view and the listener reads it back at click time, so a
		// recycled row opens the point it shows now.
		globe.setTag(point);
		globe.setVisibility(showGlobes ? View.VISIBLE : View.GONE);
		globe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stopmap takes a list; here it holds just the tapped point.
				ArrayList<Point> one = new ArrayList<Point>();
				one.add((Point) v.getTag());
				// The context must be an Activity, because the click casts it to start Stopmap for
				// a result.
				Intent intent = new Intent(context, Stopmap.class);
				intent.putExtra("points", one);
				((Activity) context).startActivityForResult(intent, 0);
			}
		});
		return view;
	}
}
