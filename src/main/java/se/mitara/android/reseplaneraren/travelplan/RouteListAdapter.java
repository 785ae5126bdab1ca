/*
 * Renders the legs of a travel alternative as list rows, with room for date delimiter rows between
 * them. Rows come from items, filled by addRoute. getItemViewType picks the layout by whether a
 * position is in dateDelimiterRows, and getView inflates a layout only once per view, caching its
 * children in a ViewHolder tag. For leg rows, getView first resets the fields a recycled row may
 * carry, then applies real-time info, stop names, times, foot notes, deviations and the details
 * arrow. AppConfig.mapEnabled switches between two ways of showing delays and the triangle icons.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.util.TravelUtils;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.travelplan.xml.Deviation;
import se.mitara.android.reseplaneraren.travelplan.xml.RealTimeInfo;
import se.mitara.android.reseplaneraren.travelplan.xml.RouteLink;

public class RouteListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Shown in place of a stop name that holds a user defined coordinate, together with toLabel;
     * see getView.
     */
    private final String fromLabel;
    private final String toLabel;
    /**
     * Positions whose item is a date label, not a RouteLink; getItemViewType looks them up with
     * the boxed int position.
     */
    private TreeSet<Object> dateDelimiterRows;
    /**
     * Mixed list: a RouteLink for each type 0 row and a String for each type 1 row. The item must
     * match its row type or the casts in getView fail.
     */
    List<Object> items = new ArrayList<Object>();
    private LayoutInflater inflater;

    public RouteListAdapter(Context context, String from, String to) {
        this.context = context;
        dateDelimiterRows = new TreeSet<Object>();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fromLabel = from;
        toLabel = to;
    }

    /**
     * Returning false makes the list ask isEnabled row by row, and BaseAdapter answers true for
     * each.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Type 1 is a date delimiter and type 0 a route leg; both values must stay below
     * getViewTypeCount, which is 2.
     */
    @Override
    public int getItemViewType(int position) {
        return this.dateDelimiterRows.contains(position) ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder = null;
        // The type decides both which layout is inflated and which branch fills it. The list only
        // passes back a convertView made for the same type, so a cached holder always matches its
        // layout.
        int type = getItemViewType(position);
        // First use of a view: inflate the layout for this type, look up each child once and keep
        // them in the holder set as the view's tag.
        if (convertView == null) {
            holder = new ViewHolder();
            view = null;
            switch (type) {
            case 0:
                view = this.inflater.inflate(R.layout.route_row, parent, false);
                holder.lineTypeImage = (ImageView)view.findViewById(R.id.route_row_line_type_img);
                holder.lineTypeName = (TextView)view.findViewById(R.id.route_row_line_type_name);
                holder.routeNo = (TextView)view.findViewById(R.id.route_row_no);
                holder.fromName = (TextView)view.findViewById(R.id.route_row_name_from);
                holder.depTime = (TextView)view.findViewById(R.id.route_row_dep_date_time);
                holder.fromTriangle = (ImageView)view.findViewById(R.id.route_row_trianglefrom);
                holder.fromInfoText = (TextView)view.findViewById(R.id.route_row_info_from_text);
                holder.depTimingPoint = (TextView)view.findViewById(R.id.route_row_dep_is_timing_point);
                holder.toName = (TextView)view.findViewById(R.id.route_row_name_to);
                holder.arrTime = (TextView)view.findViewById(R.id.route_row_arr_date_time);
                holder.toTriangle = (ImageView)view.findViewById(R.id.route_row_triangleto);
                holder.toInfoText = (TextView)view.findViewById(R.id.route_row_info_to_text);
                holder.arrTimingPoint = (TextView)view.findViewById(R.id.route_row_arr_is_timing_point);
                holder.departureStopPoint = (TextView)view.findViewById(R.id.route_row_stoppoint_dep);
                holder.arrivalStopPoint = (TextView)view.findViewById(R.id.route_row_stoppoint_arr);
                holder.towardsText = (TextView)view.findViewById(R.id.route_row_towards);
                holder.towardsWrapper = (RelativeLayout)view.findViewById(R.id.route_row_towards_wrapper);
                holder.footNotesLabel = (TextView)view.findViewById(R.id.route_row_foot_notes);
                holder.footNoteText = (TextView)view.findViewById(R.id.route_row_text_foot_note);
                holder.deviationsLayout = (LinearLayout)view.findViewById(R.id.route_row_deviations);
                holder.recalculatedText = (TextView)view.findViewById(R.id.route_recalculated);
                holder.arrowView = (ImageView)view.findViewById(R.id.arrow);
                break;
            case 1:
                view = this.inflater.inflate(R.layout.travel_alternatives_row_datedelimiter, parent, false);
                holder.dateDelimiterText = (TextView)view.findViewById(R.id.travel_alternatives_row_datedelimiter_field);
                break;
            default:
                view = convertView;
                break;
            }
            view.setTag(holder);
        } else {
            // A recycled view already carries the holder made when it was first inflated.
            view = convertView;
            holder = (ViewHolder)view.getTag();
        }
        switch (type) {
        case 0:
            RouteLink routeLink = (RouteLink)items.get(position);
            String depDate = routeLink.depDateTime;
            String arrDate = routeLink.arrDateTime;
            boolean showDepFromTriangle = false;
            boolean showArrFromTriangle = false;
            // The info texts and timing points are set only in some branches below, so they are
            // cleared first; otherwise a recycled row would keep the previous leg's values.
            holder.fromInfoText.setText("");
            holder.toInfoText.setText("");
            // "00:00" is the reset text. The map-style checks below treat a timing point that
            // still holds it as one with no adjusted time written.
            holder.depTimingPoint.setText("00:00");
            holder.depTimingPoint.setVisibility(View.INVISIBLE);
            holder.arrTimingPoint.setText("00:00");
            holder.arrTimingPoint.setVisibility(View.INVISIBLE);
            // A row without real-time data shows its times without strike-through and the default
            // icon. Each real-time entry below replaces the icon, so with several entries the last
            // one decides the icon and the texts.
            holder.depTime.setPaintFlags(holder.depTime.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.arrTime.setPaintFlags(holder.arrTime.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.fromTriangle.setImageResource(TravelUtils.getTransportIcon(-1, -1));
            holder.toTriangle.setImageResource(TravelUtils.getTransportIcon(-1, -1));
            // realTime may be null, but when it is present its list is iterated without a check,
            // so that list must not be null.
            if (routeLink.realTime != null) {
                List<RealTimeInfo> realTimeInfoList = routeLink.realTime.realTimeInfoList;
                for (RealTimeInfo rtInfo : realTimeInfoList) {
                    // Only the numeric value of depDeviationAffect selects a branch: 2 writes the
                    // adjusted time in normal style, and 1 writes it in italics.
                    if (RealTimeInfo.PASSED_ID == rtInfo.depDeviationAffect) {
                        showDepFromTriangle = true;
                        // With the map style off, the info text says what the timing point shows;
                        // with it on, only the time is written.
                        if(!AppConfig.mapEnabled)
                        	holder.fromInfoText.setText(R.string.dep);
                        holder.depTimingPoint.setText(TravelUtils.formatTimeWithOffset(depDate, "" + rtInfo.depTimeDeviation));
                        holder.depTimingPoint.setTypeface(null, Typeface.NORMAL);
                        holder.depTimingPoint.setVisibility(View.VISIBLE);
                    }
                    // An unaffected departure counts as on time only when its deviation is exactly
                    // 0; a nonzero deviation with no affect changes no text.
                    if (RealTimeInfo.NONE_ID == rtInfo.depDeviationAffect && 0 == rtInfo.depTimeDeviation) {
                        showDepFromTriangle = true;
                        if(!AppConfig.mapEnabled)
                        	holder.fromInfoText.setText(TravelUtils.italicText(context.getString(R.string.on_time)));
                    }
                    if (RealTimeInfo.NON_CRITICAL_ID == rtInfo.depDeviationAffect) {
                        showDepFromTriangle = true;
                        if(!AppConfig.mapEnabled)
                        	holder.fromInfoText.setText(R.string.new_time);
                        holder.depTimingPoint.setText(TravelUtils.italicText(TravelUtils.formatTimeWithOffset(depDate, "" + rtInfo.depTimeDeviation)));
                        holder.depTimingPoint.setVisibility(View.VISIBLE);
                    }
                    // A critical departure is either canceled, which hides the adjusted time, or
                    // moved, which shows it in italics. Unlike the branches above, its label is
                    // written in both display styles.
                    if (RealTimeInfo.CRITICAL_ID == rtInfo.depDeviationAffect) {
                        showDepFromTriangle = true;
                        if (rtInfo.canceled) {
                            holder.fromInfoText.setText(R.string.canceled);
                            holder.depTimingPoint.setVisibility(View.INVISIBLE);
                        } else {
                            holder.fromInfoText.setText(R.string.new_time);
                            holder.depTimingPoint.setText(TravelUtils.italicText(TravelUtils.formatTimeWithOffset(depDate, "" + rtInfo
                                    .depTimeDeviation)));
                            holder.depTimingPoint.setVisibility(View.VISIBLE);
                        }
                    }
                    // The icon depends on this entry's affect and deviation, so each entry in the
                    // list overwrites it.
                    holder.fromTriangle.setImageResource(TravelUtils.getTransportIcon(rtInfo.depDeviationAffect, rtInfo.depTimeDeviation));
                    if(AppConfig.mapEnabled) {
	                    // In the map style, a nonzero deviation whose adjusted time was written
	                    // shows that time and strikes through the planned one; otherwise the
	                    // timing point is removed from the layout. For example, a deviation of 3
	                    // that matched no branch above leaves "00:00", so the time is hidden and
	                    // the planned time is not struck.
	                    if(rtInfo.depTimeDeviation != 0 && !holder.depTimingPoint.getText().toString().equals("00:00")) {
	                    	holder.depTimingPoint.setVisibility(View.VISIBLE);
	                    	// Bitwise OR and AND-NOT change only the strike-through flag and keep
	                    	// the other paint flags. Rows without real-time data are cleared
	                    	// with the reset above.
	                    	holder.depTime.setPaintFlags(holder.depTime.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	                    } else {
	                    	holder.depTimingPoint.setVisibility(View.GONE);
	                    	holder.depTime.setPaintFlags(holder.depTime.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
	                    }
                    }
                    // Arrival handling mirrors departure and uses the arr fields of the same
                    // entry.
                    if (RealTimeInfo.PASSED_ID == rtInfo.arrDeviationAffect) {
                        showArrFromTriangle = true;
                        if(!AppConfig.mapEnabled)
                        	holder.toInfoText.setText(R.string.arr);
                        holder.arrTimingPoint.setText(TravelUtils.formatTimeWithOffset(arrDate, "" + rtInfo.arrTimeDeviation));
                        holder.arrTimingPoint.setTypeface(null, Typeface.NORMAL);
                        holder.arrTimingPoint.setVisibility(View.VISIBLE);
                    }
                    if (RealTimeInfo.NONE_ID == rtInfo.arrDeviationAffect && 0 == rtInfo.arrTimeDeviation) {
                        showArrFromTriangle = true;
                        if(!AppConfig.mapEnabled)
                        	holder.toInfoText.setText(TravelUtils.italicText(context.getString(R.string.on_time)));
                    }
                    if (RealTimeInfo.NON_CRITICAL_ID == rtInfo.arrDeviationAffect) {
                        showArrFromTriangle = true;
                        if(!AppConfig.mapEnabled)
                        	holder.toInfoText.setText(R.string.new_time);
                        holder.arrTimingPoint.setText(TravelUtils.italicText(TravelUtils.formatTimeWithOffset(arrDate, "" + rtInfo.arrTimeDeviation)));
                        holder.arrTimingPoint.setVisibility(View.VISIBLE);
                    }
                    // Here only the new-time label depends on mapEnabled; the canceled label is
                    // written in both styles.
                    if (RealTimeInfo.CRITICAL_ID == rtInfo.arrDeviationAffect) {
                        showArrFromTriangle = true;
                        if (rtInfo.canceled) {
                            holder.toInfoText.setText(R.string.canceled);
                            holder.arrTimingPoint.setVisibility(View.INVISIBLE);
                        } else {
                        	if(!AppConfig.mapEnabled)
                        		holder.toInfoText.setText(R.string.new_time);
                            holder.arrTimingPoint.setText(TravelUtils.italicText(TravelUtils.formatTimeWithOffset(arrDate, "" + rtInfo
                                    .arrTimeDeviation)));
                            holder.arrTimingPoint.setVisibility(View.VISIBLE);
                        }
                    }
                    // As with departure, the last entry in the list decides the arrival icon.
                    holder.toTriangle.setImageResource(TravelUtils.getTransportIcon(rtInfo.arrDeviationAffect, rtInfo.arrTimeDeviation));
                    if(AppConfig.mapEnabled) {
	                    if(rtInfo.arrTimeDeviation != 0 && !holder.arrTimingPoint.getText().toString().equals("00:00")) {
	                    	holder.arrTimingPoint.setVisibility(View.VISIBLE);
	                    	holder.arrTime.setPaintFlags(holder.arrTime.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	                    } else {
	                    	holder.arrTimingPoint.setVisibility(View.GONE);
	                    	holder.arrTime.setPaintFlags(holder.arrTime.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
	                    }
                    }
                }
            }
            // The line type name picks the drawable for the row's line icon.
            Drawable img = TravelUtils.getIcon(routeLink.line.lineTypeName);
            holder.lineTypeImage.setImageDrawable(img);
            holder.lineTypeName.setText(routeLink.line.getLineDescription());
            // A name containing "user defined coordinate:" is replaced by the label given to the
            // constructor; a null name is shown as it is.
            if (routeLink.fromStop.name != null && routeLink.fromStop.name.contains("user defined coordinate:")) {
                holder.fromName.setText(fromLabel);
            } else {
                holder.fromName.setText(routeLink.fromStop.name);
            }
            if (routeLink.toStop.name != null && routeLink.toStop.name.contains("user defined coordinate:")) {
                holder.toName.setText(toLabel);
            } else {
                holder.toName.setText(routeLink.toStop.name);
            }
            // The towards text below is set whether or not the wrapper is visible, so a hidden
            // wrapper still holds this leg's value.
            if (!routeLink.hasTowards()) {
                holder.towardsWrapper.setVisibility(View.GONE);
            } else {
                holder.towardsWrapper.setVisibility(View.VISIBLE);
            }
            holder.towardsText.setText(routeLink.line.towards);
            // If getTimePart throws, the exception is logged and the time fields keep their
            // earlier text, which in a recycled row belongs to another leg.
            try {
                holder.depTime.setText(TravelUtils.getTimePart(routeLink.depDateTime));
                holder.arrTime.setText(TravelUtils.getTimePart(routeLink.arrDateTime));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // italicText wraps the text already set, so this must run after the times are filled.
            // The else branch resets the typeface left by a recycled row.
            if (!routeLink.isDepartureTimingPoint()) {
                holder.depTime.setText(TravelUtils.italicText(holder.depTime.getText()));
            }else {
            	holder.depTime.setTypeface(null, Typeface.NORMAL);
            }
            if (!routeLink.isArrivalTimingPoint()) {
                holder.arrTime.setText(TravelUtils.italicText(holder.arrTime.getText()));
            }else {
            	holder.arrTime.setTypeface(null, Typeface.NORMAL);
            }
            // Without the map style, a triangle is visible only when a real-time branch above set
            // its flag. With it, visibility depends only on whether the leg is walking or driving,
            // and both triangles are shown or hidden together.
            if(!AppConfig.mapEnabled) {
                if (!showDepFromTriangle) {
                    holder.fromTriangle.setVisibility(View.INVISIBLE);
                } else {
                    holder.fromTriangle.setVisibility(View.VISIBLE);
                }
                if (!showArrFromTriangle) {
                    holder.toTriangle.setVisibility(View.INVISIBLE);
                } else {
                    holder.toTriangle.setVisibility(View.VISIBLE);
                }
            } else {
            	if((routeLink.isWalking() || routeLink.isDriving())) {
            		holder.fromTriangle.setVisibility(View.INVISIBLE);
                    holder.toTriangle.setVisibility(View.INVISIBLE);
            	} else {
	                holder.fromTriangle.setVisibility(View.VISIBLE);
	                holder.toTriangle.setVisibility(View.VISIBLE);
            	}
            }
            // The stop point strings are written on every bind, so a recycled row never keeps
            // another leg's platforms.
            holder.departureStopPoint.setText(routeLink.getDepartureStopPointString());
            holder.arrivalStopPoint.setText(routeLink.getArrivalStopPointString());
            // The foot note label and text are shown, or removed from the layout, together.
            if (routeLink.hasFootNotes()) {
                holder.footNotesLabel.setVisibility(View.VISIBLE);
                holder.footNoteText.setVisibility(View.VISIBLE);
                holder.footNoteText.setText(routeLink.getFootNotesString());
            } else {
                holder.footNotesLabel.setVisibility(View.GONE);
                holder.footNoteText.setVisibility(View.GONE);
            }
            // Deviation views are cleared and rebuilt on each bind because the holder is reused
            // across legs; a null list leaves the area empty.
            holder.deviationsLayout.removeAllViews();
            if(routeLink.deviations != null) {
                List<Deviation> deviations = routeLink.deviations;
                for (Deviation deviation : deviations) {
                    // Inflating with attachToRoot false and then calling addView places one view
                    // per deviation, in list order.
                    View v = inflater.inflate(R.layout.route_row_deviations_view, holder.deviationsLayout, false);
                    TextView header = (TextView)v.findViewById(R.id.route_row_dev_header2);
                    TextView text = (TextView)v.findViewById(R.id.route_row_text_dev_shorttext);
                    header.setText(deviation.header);
                    text.setText(deviation.getDescriptionText());
                    holder.deviationsLayout.addView(v);
                }
            }
            // The arrow is shown only for legs that have details and is removed from the layout
            // otherwise.
            if(routeLink.hasDetails()) {
            	holder.arrowView.setVisibility(View.VISIBLE);
            }else {
            	holder.arrowView.setVisibility(View.GONE);
            }
            break;
        case 1:
            // A delimiter row's item is the label String itself, cast directly.
            holder.dateDelimiterText.setText((String)items.get(position));
            break;
        }
        return view;
    }

    /**
     * Appends a leg at the next position, which getView renders as a route row unless that
     * position is listed in dateDelimiterRows.
     */
    public void addRoute(RouteLink route) {
        items.add(route);
    }
    
    /**
     * Caches the children of one inflated row so getView looks them up only once per view. A leg
     * row fills every field except dateDelimiterText, and a delimiter row fills only that one.
     */
    public static class ViewHolder {
        public TextView routeNo;
        public ImageView lineTypeImage;
        public TextView lineTypeName;
        public TextView fromName;
        public TextView depTime;
        public ImageView fromTriangle;
        public TextView fromInfoText;
        public TextView depTimingPoint;
        public TextView towardsText;
        public RelativeLayout towardsWrapper;
        public ImageView toTriangle;
        public TextView toInfoText;
        public TextView arrTimingPoint;
        public TextView arrTime;
        public TextView toName;
        public TextView dateDelimiterText;
        public TextView footNotesLabel;
        public TextView footNoteText;
        public TextView departureStopPoint;
        public TextView arrivalStopPoint;
        public LinearLayout deviationsLayout;
        public TextView recalculatedText;
        public ImageView arrowView;
    }
}
