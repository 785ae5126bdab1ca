/*
 * ButterKnife view binder for TravelOptionsFragment. bind finds each required view by id in the
 * source, casts it to the field's type and assigns it to the matching field of the target. unbind
 * sets all six fields back to null. The layout therefore has to contain all six ids.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.view.View;

import butterknife.ButterKnife;

import se.mitara.android.reseplaneraren.ogt.R;

public class TravelOptionsFragment$$ViewBinder<T extends se.mitara.android.reseplaneraren.travelplan.TravelOptionsFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * The quoted field description names the field in the error raised when a view is missing or has
   * the wrong type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.travelplan_traficmenasbutton, "field 'trafficMeansButton'");
    target.trafficMeansButton = finder.castView(view, R.id.travelplan_traficmenasbutton, "field 'trafficMeansButton'");
    view = finder.findRequiredView(source, R.id.travelplan_traficmeans_description, "field 'trafficMeansDescription'");
    target.trafficMeansDescription = finder.castView(view, R.id.travelplan_traficmeans_description, "field 'trafficMeansDescription'");
    view = finder.findRequiredView(source, R.id.travel_options_walkingspeed_group, "field 'walkingSpeedGroup'");
    target.walkingSpeedGroup = finder.castView(view, R.id.travel_options_walkingspeed_group, "field 'walkingSpeedGroup'");
    view = finder.findRequiredView(source, R.id.travel_options_changetime_group, "field 'changeTimeGroup'");
    target.changeTimeGroup = finder.castView(view, R.id.travel_options_changetime_group, "field 'changeTimeGroup'");
    view = finder.findRequiredView(source, R.id.travel_options_priority_group, "field 'priorityGroup'");
    target.priorityGroup = finder.castView(view, R.id.travel_options_priority_group, "field 'priorityGroup'");
    view = finder.findRequiredView(source, R.id.travel_options_switch_stop, "field 'switchStopSwitch'");
    target.switchStopSwitch = finder.castView(view, R.id.travel_options_switch_stop, "field 'switchStopSwitch'");
  }

  /**
   * Drops every view reference the target holds, so the fragment keeps none of these views
   * afterwards.
   */
  @Override public void unbind(T target) {
    target.trafficMeansButton = null;
    target.trafficMeansDescription = null;
    target.walkingSpeedGroup = null;
    target.changeTimeGroup = null;
    target.priorityGroup = null;
    target.switchStopSwitch = null;
  }
}
