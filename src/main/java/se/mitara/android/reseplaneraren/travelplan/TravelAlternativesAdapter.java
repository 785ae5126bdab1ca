/*
 * Binds Journey items into list rows through a cached view holder, filling in departure and
 * arrival times with their real-time deviation, the number of changes, the travel time and status
 * icons. A journey with an origin journey also gets a second struck-through row that opens that
 * journey when clicked. A static map shared by all instances caches the arrow's left margin for
 * each orientation: the first row laid out computes it, and later rows apply it through
 * alignToOffset. Times are coloured by comparing their date with referenceDate, which
 * setReferenceDate supplies. Section and pinned headers show the title of the position's section.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.travelplan.xml.Journey;
import se.mitara.android.reseplaneraren.travelplan.xml.RealTimeInfo;
import se.mitara.android.reseplaneraren.util.TravelUtils;

public class TravelAlternativesAdapter extends oak.SectionAdapter<Journey> {
	/**
	 * Date that row times are compared with: a time on another date is drawn in the blue colour, a
	 * time on the same date in black.
	 */
	private String referenceDate;
	/**
	 * Used for resources and the theme, and cast to TravelAlternatives when the origin row is
	 * clicked, so the adapter has to be created with that activity.
	 */
	private Context context;

	private LayoutInflater inflater;

	public TravelAlternativesAdapter(Context ctx) {
		this.context = ctx;
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Holds the row's child views so a recycled row needs no findViewById; the fields ending in 2
	 * and the recalculated views belong to the origin-journey part of the row.
	 */
	class ViewHolder {
		public TextView depTime;
		public TextView arrTime;
		public TextView depTimeOrig;
		public TextView arrTimeOrig;
		public TextView depTime2;
		public TextView arrTime2;
		public TextView changes;
		public TextView travelTime;
		public ImageView lineTypeIcon;
		public ImageView lineTypeIcon2;
		public ImageView deviationIcon;
		public ImageView affectIcon;
		public ImageView guaranteedIcon;
		public ImageView deviationIcon2;
		public ImageView affectIcon2;
		public ImageView guaranteedIcon2;
		public View recalculatedContainer;
		public View recalculatedArrow;
		public View placeWrapper2;
	}

	/**
	 * Static, so a measured arrow margin outlives any single adapter; keyed by
	 * TravelUtils.getOrientation() so each orientation is measured once. A stored value of 0 or
	 * less is treated as not yet measured.
	 */
	private static HashMap<Integer, Integer> lineOffsets = new HashMap<Integer, Integer>();

	@Override
	public View getRowView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A new row is inflated and its holder stored as the tag; a recycled row gets its holder
		// back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.travel_alternatives_row, parent, false);
			holder.depTime = (TextView) convertView.findViewById(R.id.travel_alternatives_row_place_avg);
			holder.depTimeOrig = (TextView) convertView.findViewById(R.id.travel_alternatives_row_place_avg_orig);
			holder.depTime2 = (TextView) convertView.findViewById(R.id.travel_alternatives_row_place_avg2);
			holder.arrTime = (TextView) convertView.findViewById(R.id.travel_alternatives_row_place_ank);
			holder.arrTimeOrig = (TextView) convertView.findViewById(R.id.travel_alternatives_row_place_ank_orig);
			holder.arrTime2 = (TextView) convertView.findViewById(R.id.travel_alternatives_row_place_ank2);
			holder.changes = (TextView) convertView.findViewById(R.id.travel_alternatives_row_place_byten);
			holder.travelTime = (TextView) convertView.findViewById(R.id.travel_alternatives_row_place_restid);
			holder.lineTypeIcon = (ImageView) convertView.findViewById(R.id.travel_alternatives_row_toggle_lineType);
			holder.lineTypeIcon2 = (ImageView) convertView.findViewById(R.id.travel_alternatives_row_toggle_lineType2);
			holder.deviationIcon = (ImageView) convertView.findViewById(R.id.travel_alternatives_row_toggle_info_deviation);
			holder.affectIcon = (ImageView) convertView.findViewById(R.id.travel_alternatives_row_toggle_info_affect);
			holder.guaranteedIcon = (ImageView) convertView.findViewById(R.id.travel_alternatives_row_toggle_info_garanti);
			holder.recalculatedContainer = convertView.findViewById(R.id.travel_alternatives_row_recalculated);
			holder.recalculatedArrow = convertView.findViewById(R.id.recalculated_arrow);
			holder.affectIcon2 = (ImageView) convertView.findViewById(R.id.travel_alternatives_row_toggle_info_affect2);
			holder.deviationIcon2 = (ImageView) convertView.findViewById(R.id.travel_alternatives_row_toggle_info_deviation2);
			holder.guaranteedIcon2 = (ImageView) convertView.findViewById(R.id.travel_alternatives_row_toggle_info_garanti2);
			holder.placeWrapper2 = convertView.findViewById(R.id.travel_alternatives_row_place_avg2_wrapper);

			// The original times are struck through once at inflation; further down they are made
			// visible only when a deviation exists.
			holder.depTimeOrig.setPaintFlags(holder.depTimeOrig.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			holder.arrTimeOrig.setPaintFlags(holder.arrTimeOrig.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Journey journey = getItem(position);

		// The scheduled times feed both the displayed times and the travel-time calculation at the
		// end.
		String depTime = journey.depDateTime;
		String arrTime = journey.arrDateTime;

		if (journey.hasOriginJourney()) {
			holder.recalculatedContainer.setVisibility(View.VISIBLE);
			holder.recalculatedArrow.setVisibility(View.VISIBLE);
			// Reuse the cached margin when this orientation has a positive one; otherwise wait for
			// layout, because measured widths are still zero before it.
			if (lineOffsets.containsKey(TravelUtils.getOrientation()) && lineOffsets.get(TravelUtils.getOrientation()) > 0) {
				alignToOffset(holder.recalculatedArrow);
			} else {
				final View container = holder.recalculatedContainer;
				final View depTime2 = holder.depTime2;
				final View arrow = holder.recalculatedArrow;
				final View placeWrapper2 = holder.placeWrapper2;
				holder.recalculatedContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Example with depTime2 100 px, placeWrapper2 200 px, arrow 30 px, and 6
						// dp and 10 dp converting to 12 and 20 px: left = 112, offset = (200 - 100
						// + 20) / 2 - 15 = 45, so the arrow starts 157 px from the left.
						int arrowWidth = arrow.getMeasuredWidth();
						int depTimeWidth = depTime2.getMeasuredWidth();
						int left = depTimeWidth;
						int offset = placeWrapper2.getMeasuredWidth();
						int separationMargin = (int) TravelUtils.dpToPx(6.0F);
						left += separationMargin;
						offset -= depTimeWidth;
						offset += (int) TravelUtils.dpToPx(10.0F);
						offset /= 2;
						offset -= (arrowWidth / 2);
						int arrowLeft = left + offset;
						lineOffsets.put(TravelUtils.getOrientation(), arrowLeft);
						alignToOffset(arrow);
						// The listener removes itself after the first pass so later layouts do not
						// recompute; where removeOnGlobalLayoutListener does not exist on the
						// platform, the NoSuchMethodError leads to the older
						// removeGlobalOnLayoutListener.
						try {
							container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						} catch (NoSuchMethodError e) {
							container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					}
				});
			}

			// The icon is chosen from the origin journey's real-time status together with its
			// departure deviation.
			int infoAffect = journey.originJourney.getInfoAffect();
			holder.affectIcon2.setImageResource(TravelUtils.getTransportIcon(infoAffect, journey.originJourney.getDepTimeDeviation()));

			// Without the map the icon is shown for every listed status except NONE_ID, and a
			// status matching no case leaves it invisible; with the map it is always shown.
			if (!AppConfig.mapEnabled) {
				holder.affectIcon2.setVisibility(View.INVISIBLE);

				switch (infoAffect) {
				case RealTimeInfo.CRITICAL_ID:
					holder.affectIcon2.setVisibility(View.VISIBLE);
					break;
				case RealTimeInfo.NON_CRITICAL_ID:
					holder.affectIcon2.setVisibility(View.VISIBLE);
					break;
				case RealTimeInfo.PASSED_ID:
					holder.affectIcon2.setVisibility(View.VISIBLE);
					break;
				case RealTimeInfo.NONE_ID:
					holder.affectIcon2.setVisibility(View.INVISIBLE);
					break;
				case RealTimeInfo.ON_TIME_ID:
					holder.affectIcon2.setVisibility(View.VISIBLE);
					break;
				}
			} else {
				holder.affectIcon2.setVisibility(View.VISIBLE);
			}

			// Origin times are struck through and italic, and get the same date colouring as the
			// main row's times.
			holder.depTime2.setPaintFlags(holder.depTime2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			holder.arrTime2.setPaintFlags(holder.arrTime2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			holder.depTime2.setText(TravelUtils.italicText(TravelUtils.getTimePart(journey.originJourney.depDateTime)));
			holder.arrTime2.setText(TravelUtils.italicText(TravelUtils.getTimePart(journey.originJourney.arrDateTime)));
			if (!TravelUtils.isSameDate(journey.originJourney.depDateTime, referenceDate)) {
				holder.depTime2.setTextColor(context.getResources().getColor(R.color.bluetextforeground1));
			} else {
				holder.depTime2.setTextColor(context.getResources().getColor(android.R.color.black));
			}
			if (!TravelUtils.isSameDate(journey.originJourney.arrDateTime, referenceDate)) {
				holder.arrTime2.setTextColor(context.getResources().getColor(R.color.bluetextforeground1));
			} else {
				holder.arrTime2.setTextColor(context.getResources().getColor(android.R.color.black));
			}

			// A click opens the origin journey in the hosting TravelAlternatives activity.
			holder.recalculatedContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((TravelAlternatives) context).showJourney(journey.originJourney);
				}
			});

			// Show the pressed background while the row is touched
			holder.recalculatedContainer.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (event.getAction()) {

					// On press, the selectableItemBackground drawable is read from the app theme
					// style and set as background; the typed array is recycled once its id is
					// read.
					case MotionEvent.ACTION_DOWN:
						final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(R.style.Theme_Skanetrafiken,
								new int[] { se.cytatia.bim.R.attr.selectableItemBackground });
						int backgroundId = styledAttributes.getResourceId(0, 0);
						Drawable drawable = context.getResources().getDrawable(backgroundId);
						styledAttributes.recycle();
						v.setBackground(drawable);
						break;
					case MotionEvent.ACTION_CANCEL:
						v.setBackgroundColor(context.getResources().getColor(R.color.origin_journey_background));
						break;

					// Returning true consumes the touch, so the click is fired here by hand before
					// the origin background colour is restored; any other action returns false and
					// is not consumed.
					case MotionEvent.ACTION_UP:
						v.performClick();
						v.setBackgroundColor(context.getResources().getColor(R.color.origin_journey_background));
						break;
					default:
						return false;
					}

					return true;
				}

			});

			// The deviation and guaranteed icons use INVISIBLE rather than GONE, so the row layout
			// keeps their space.
			if (journey.originJourney.hasDeviations()) {
				holder.deviationIcon2.setVisibility(View.VISIBLE);
			} else {
				holder.deviationIcon2.setVisibility(View.INVISIBLE);
			}

			if (journey.originJourney.guaranteed) {
				holder.guaranteedIcon2.setVisibility(View.VISIBLE);
			} else {
				holder.guaranteedIcon2.setVisibility(View.INVISIBLE);
			}

			holder.lineTypeIcon2.setImageDrawable(journey.originJourney.getLineTypeDrawable());
		} else {
			// GONE removes the whole origin part, arrow included, from a recycled row that had one
			// before.
			holder.recalculatedContainer.setVisibility(View.GONE);
			holder.recalculatedArrow.setVisibility(View.GONE);
		}

		holder.lineTypeIcon.setImageDrawable(journey.getLineTypeDrawable());
		// The main row's status icon follows the same visibility rule as the origin row's icon
		// above.
		holder.affectIcon.setVisibility(View.INVISIBLE);

		int infoAffect = journey.getInfoAffect();
		holder.affectIcon.setImageResource(TravelUtils.getTransportIcon(infoAffect, journey.getDepTimeDeviation()));

		if (!AppConfig.mapEnabled) {
			holder.affectIcon.setVisibility(View.INVISIBLE);

			switch (infoAffect) {
			case RealTimeInfo.CRITICAL_ID:
				holder.affectIcon.setVisibility(View.VISIBLE);
				break;
			case RealTimeInfo.NON_CRITICAL_ID:
				holder.affectIcon.setVisibility(View.VISIBLE);
				break;
			case RealTimeInfo.PASSED_ID:
				holder.affectIcon.setVisibility(View.VISIBLE);
				break;
			case RealTimeInfo.NONE_ID:
				holder.affectIcon.setVisibility(View.INVISIBLE);
				break;
			case RealTimeInfo.ON_TIME_ID:
				holder.affectIcon.setVisibility(View.VISIBLE);
				break;
			}
		} else {
			holder.affectIcon.setVisibility(View.VISIBLE);
		}

		holder.changes.setText("" + journey.noOfChanges);

		int depOffset = journey.getDepTimeDeviation();

		// formatTimeWithOffset takes the deviation as a string, while the Orig views keep the
		// plain scheduled time for comparison.
		holder.depTime.setText(TravelUtils.formatTimeWithOffset(depTime, depOffset + ""));
		holder.depTimeOrig.setText(TravelUtils.getTimePart(depTime));
		int arrOffset = journey.getArrTimeDeviation();
		holder.arrTime.setText(TravelUtils.formatTimeWithOffset(arrTime, arrOffset + ""));
		holder.arrTimeOrig.setText(TravelUtils.getTimePart(arrTime));

		// RealTimeInfo.NOT_SET means no deviation is available
		if ((depOffset != RealTimeInfo.NOT_SET && depOffset != 0) || (arrOffset != RealTimeInfo.NOT_SET && arrOffset != 0)) {
			holder.depTimeOrig.setVisibility(View.VISIBLE);
			holder.arrTimeOrig.setVisibility(View.VISIBLE);
		} else {
			holder.depTimeOrig.setVisibility(View.GONE);
			holder.arrTimeOrig.setVisibility(View.GONE);
		}

		// italic times that doesn't match a timing point
		if (!journey.routeLinks.get(0).isDepartureTimingPoint()) {
			// The first route link decides the departure style and the last one the arrival style,
			// so routeLinks must not be empty.
			holder.depTime.setText(TravelUtils.italicText(holder.depTime.getText()));
		} else {
			holder.depTime.setTypeface(null, Typeface.NORMAL);
		}
		if (!journey.routeLinks.get(journey.routeLinks.size() - 1).isArrivalTimingPoint()) {
			holder.arrTime.setText(TravelUtils.italicText(holder.arrTime.getText()));
		} else {
			holder.arrTime.setTypeface(null, Typeface.NORMAL);
		}

		// Colouring applies to both the adjusted time and the struck-through original, so the two
		// always match.
		if (!TravelUtils.isSameDate(journey.depDateTime, referenceDate)) {
			holder.depTime.setTextColor(context.getResources().getColor(R.color.bluetextforeground1));
			holder.depTimeOrig.setTextColor(context.getResources().getColor(R.color.bluetextforeground1));
		} else {
			holder.depTime.setTextColor(context.getResources().getColor(android.R.color.black));
			holder.depTimeOrig.setTextColor(context.getResources().getColor(android.R.color.black));
		}
		if (!TravelUtils.isSameDate(journey.arrDateTime, referenceDate)) {
			holder.arrTime.setTextColor(context.getResources().getColor(R.color.bluetextforeground1));
			holder.arrTimeOrig.setTextColor(context.getResources().getColor(R.color.bluetextforeground1));
		} else {
			holder.arrTime.setTextColor(context.getResources().getColor(android.R.color.black));
			holder.arrTimeOrig.setTextColor(context.getResources().getColor(android.R.color.black));
		}

		if (journey.guaranteed) {
			holder.guaranteedIcon.setVisibility(View.VISIBLE);
		} else {
			holder.guaranteedIcon.setVisibility(View.INVISIBLE);
		}

		if (journey.hasDeviations()) {
			holder.deviationIcon.setVisibility(View.VISIBLE);
		} else {
			holder.deviationIcon.setVisibility(View.INVISIBLE);
		}

		// Travel time uses the scheduled times, with the 'T' separator replaced to fit the
		// pattern; 08:15 to 09:50 gives 95 minutes, shown as 1:35, and 62 minutes is padded to
		// 1:02.
		DateFormat formatter = TravelUtils.createDateFormat("yyyy-MM-dd HH:mm:ss");
		Date depTimeDate;
		try {
			depTimeDate = formatter.parse(depTime.replace("T", " "));
			Date arrTimeDate = formatter.parse(arrTime.replace("T", " "));
			long timeDiff = (int) (arrTimeDate.getTime() - depTimeDate.getTime()) / 60000;
			int hours = (int) (timeDiff / 60);
			int mins = (int) (timeDiff % 60);
			String zero = mins < 10 ? "0" : "";

			holder.travelTime.setText("" + hours + ":" + zero + mins);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Makes the arrow a 22 dp square at the cached left margin; negative top and bottom margins of
	 * half its size let it overlap the rows above and below. It expects lineOffsets to already
	 * hold an entry for the current orientation.
	 */
	private void alignToOffset(View arrow) {
		arrow.setVisibility(View.VISIBLE);
		int arrowSize = (int) TravelUtils.dpToPx(22.0F);
		int arrowLeft = lineOffsets.get(TravelUtils.getOrientation());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(arrowSize, arrowSize);
		params.setMargins(arrowLeft, -(arrowSize / 2), 0, -(arrowSize / 2));
		arrow.setLayoutParams(params);
	}

	@Override
	public void configurePinnedHeader(View view, int position, int alpha) {
		// The pinned header shows the title of the section that contains the top position.
		TextView textView = (TextView) view;
		textView.setText(getSectionTitles()[getSectionForPosition(position)]);
	}

	@Override
	protected void bindSectionHeader(View header, int position, boolean showHeader) {
		// Only rows that start a section show their header text; other rows hide it with GONE so
		// it takes no space.
		if (showHeader) {
			header.findViewById(android.R.id.text1).setVisibility(View.VISIBLE);
			((TextView) header.findViewById(android.R.id.text1)).setText(getSectionTitles()[getSectionForPosition(position)]);
		} else {
			header.findViewById(android.R.id.text1).setVisibility(View.GONE);
		}
	}

	/**
	 * Collects getItem for each position from 0 to getCount() - 1 into a new list.
	 */
	public ArrayList<Journey> getJourneys() {
		ArrayList<Journey> journeys = new ArrayList<Journey>();
		for (int i = 0; i < getCount(); i++) {
			journeys.add(getItem(i));
		}
		return journeys;
	}

	public void setReferenceDate(String date) {
		referenceDate = date;
	}

	/**
	 * Get whether or not the specified phrase matches one of the section prefixes.
	 */
	public boolean isSectionPrefix(String phrase) {
		// Stops at the first section title that the phrase starts with.
		boolean found = false;
		for (int x = 0; x < getSections().length; x++) {
			if (phrase.startsWith(getSectionTitles()[x])) {
				found = true;
				break;
			}
		}
		return found;
	}
}
