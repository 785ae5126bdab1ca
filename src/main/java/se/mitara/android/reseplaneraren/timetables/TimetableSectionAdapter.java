/*
 * Shows a list of TimetableInfo entries as two-line rows, with the timetable's text as the title
 * and its subtitle beneath. Rows are reused through a holder kept in each view's tag. getView and
 * getItem both read through getTimetable, so positions map directly onto the list given to the
 * constructor.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;

public class TimetableSectionAdapter extends BaseAdapter {
	private int layoutId = R.layout.two_line_section_list_item;
	private LayoutInflater inflater;
	private ArrayList<TimetableInfo> timetables;

	public TimetableSectionAdapter(Context context,
			ArrayList<TimetableInfo> timetables) {
		// The context must be an Activity, because it is cast to one to get its inflater.
		this.inflater = ((Activity) context).getLayoutInflater();
		this.timetables = timetables;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SectionViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(layoutId, parent, false);
			// text1 is hidden once at inflation, and reused rows keep it hidden, so only the title
			// and subtitle views show.
			convertView.findViewById(android.R.id.text1).setVisibility(View.GONE);
			holder = new SectionViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.text);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.subtitle);
			convertView.setTag(holder);
		} else {
			holder = (SectionViewHolder) convertView.getTag();
		}

		TimetableInfo timetableInfo = getTimetable(position);
		holder.titleView.setText(timetableInfo.toString());
		holder.subtitleView.setText(timetableInfo.getSubtitle());

		return convertView;
	}

	@Override
	public int getCount() {
		return timetables.size();
	}

	public TimetableInfo getTimetable(int position) {
		return timetables.get(position);
	}

	@Override
	public Object getItem(int pos) {
		return getTimetable(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Every row reports id 0, so ids cannot tell rows apart; the search screen's click handler
		// reads the item by position instead.
		return 0;
	}

	static class SectionViewHolder {
		TextView titleView, subtitleView;
	}
}
