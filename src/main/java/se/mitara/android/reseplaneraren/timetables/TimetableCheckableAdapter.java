/*
 * Renders each TimetableInfo as a CheckableTimetableView row, reusing inflated rows through a
 * holder kept in the view's tag. Each bind sets the title and subtitle and makes the row
 * selectable only when the parent ListView is in multiple-choice mode. Check changes and
 * single-timetable update requests go to the TimetablesFragment given to the constructor.
 * getTimetables returns the list passed to the constructor.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;

public class TimetableCheckableAdapter extends ArrayAdapter<TimetableInfo> {
	private int layoutId = R.layout.timetable_checkable_item;
	private LayoutInflater inflater;
	private Context context;
	private ArrayList<TimetableInfo> timetables;
	private TimetablesFragment fragment;

	public TimetableCheckableAdapter(Context context,
			ArrayList<TimetableInfo> objects, TimetablesFragment fragment) {
		super(context, R.layout.timetable_checkable_item, objects);
		// The context must be an Activity, because it is cast to one to get its inflater; any
		// other Context throws ClassCastException here.
		this.inflater = ((Activity) context).getLayoutInflater();
		this.context = context;
		this.fragment = fragment;
		this.timetables = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent is cast to ListView, so this adapter only works inside a ListView, whose
		// choice mode is read below.
		ListView listView = (ListView) parent;
		CheckableViewHolder holder;
		
		// A null convertView means no row can be reused, so one is inflated and its holder stored
		// as its tag. A reused row hands back that holder and skips findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(layoutId, parent, false);
			holder = new CheckableViewHolder();
			holder.checkableView = 
					(CheckableTimetableView) convertView.findViewById(
							R.id.checkableTimetableView);
			convertView.setTag(holder);
		} else {
			holder = (CheckableViewHolder) convertView.getTag();
		}
		
		TimetableInfo timetableInfo = getItem(position);
		
		holder.checkableView.setTitle(timetableInfo.toString());
		holder.checkableView.setSubtitle(timetableInfo.getSubtitle());
		
		// This is re-evaluated on every bind, so rows follow a change of choice mode as soon as
		// they are redrawn.
		if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			holder.checkableView.setSelectable(true);
		} else {
			holder.checkableView.setSelectable(false);
		}
		
		// Reused rows get the tag reset here, so it always carries the timetable now shown in the
		// row.
		holder.checkableView.refreshIcon.setTag(timetableInfo);
		holder.checkableView.setOnCheckedChangeListener(fragment);
		
		// A tap on the refresh icon checks just its timetable for updates, as a one-item list.
		holder.checkableView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TimetableInfo timetableInfo = (TimetableInfo) v.getTag();
				ArrayList<TimetableInfo> timetableInfos = 
						new ArrayList<TimetableInfo>();
				timetableInfos.add(timetableInfo);
				fragment.checkForUpdates(timetableInfos, false);
			}
		});
		
		return convertView;
	}
	
	public ArrayList<TimetableInfo> getTimetables() {
		return this.timetables;
	}
	
	/**
	 * Holds the looked-up row view so getView can reach it through the tag without searching the
	 * layout again.
	 */
	static class CheckableViewHolder {
		CheckableTimetableView checkableView;
	}
}
