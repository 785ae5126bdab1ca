/*
 * A list row that inflates a two-line layout with a checkbox and a refresh icon, and uses the
 * checkbox as the row's Checkable state. The checkbox is not clickable, so its state changes only
 * through setChecked or toggle, for example from a ListView in multiple choice mode. Every change
 * is forwarded to the listener set through setOnCheckedChangeListener. setSelectable swaps which
 * of the checkbox and the refresh icon is visible, and click listeners are attached to the refresh
 * icon instead of the row.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.mitara.android.reseplaneraren.ogt.R;

public class CheckableTimetableView extends LinearLayout implements Checkable, CompoundButton.OnCheckedChangeListener {

    TextView titleView;
    TextView subtitleView;
    CheckBox checkBox;
    public ImageView refreshIcon;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    /**
     * Exactly one of the two views is shown: the checkbox in selectable mode, the refresh icon
     * otherwise.
     */
    public void setSelectable(boolean selectable){
        if (selectable) {
            checkBox.setVisibility(View.VISIBLE);
            refreshIcon.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.GONE);
            refreshIcon.setVisibility(View.VISIBLE);
        }
    }

    public CheckableTimetableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public CheckableTimetableView(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.checkable_two_line_list_item, this);
        
        titleView = (TextView)findViewById(R.id.text);
        subtitleView = (TextView)findViewById(R.id.subtitle);
        refreshIcon = (ImageView)findViewById(R.id.refresh);

        checkBox = (CheckBox)findViewById(R.id.checkbox);
        
        // The box cannot be tapped directly; its state is set from outside through the Checkable
        // methods.
        checkBox.setClickable(false);
        checkBox.setOnCheckedChangeListener(this);

        // getDrawable returns null when the layout gives the icon no image, so the tint is applied
        // only when an image is present.
        Drawable refreshDrawable = refreshIcon.getDrawable();
        if (refreshDrawable != null) {
            DrawableCompat.setTint(refreshDrawable, Color.BLACK);
        }
    }

    @Override
    public boolean isChecked() {
        return checkBox.isChecked();
    }
    
    @Override
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }
    
    @Override
    public void toggle() {
        checkBox.setChecked(!checkBox.isChecked());
    }
    
    public CharSequence getTitle() {
    	return titleView.getText();
    }
    
    public CharSequence getSubtitle() {
    	return subtitleView.getText();
    }

    public void setSubtitle(String s) {
    	subtitleView.setText(s);
    }

    public void setTitle(String s) {
    	titleView.setText(s);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Only the refresh icon gets the listener, so clicking elsewhere on the row does not call
        // it.
        refreshIcon.setOnClickListener(listener);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // This sets the checkbox to the value it already has. CompoundButton does not notify again
        // when the state is unchanged, so the call does not loop.
        setChecked(isChecked);
        if (checkedChangeListener != null) {
            checkedChangeListener.onCheckedChanged(buttonView, isChecked);
        }
    }

}
