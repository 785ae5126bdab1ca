/*
 * A list row that inflates checkable_two_line_list_item into itself, showing a title, a checkbox
 * and a swap icon. It implements Checkable so a list can drive its checked state. The checkbox
 * cannot be clicked itself; its changes are mirrored and forwarded to the one listener set with
 * setOnCheckedChangeListener.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.content.Context;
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

public class CheckableFavoriteView extends LinearLayout implements Checkable,
        CompoundButton.OnCheckedChangeListener {
    /** The checkbox in this layout */
    CheckBox checkBox;

    TextView titleView;

    ImageView swapButton;

    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    public CheckableFavoriteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CheckableFavoriteView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.checkable_two_line_list_item, this);

        titleView = (TextView) findViewById(R.id.text);
        checkBox = (CheckBox) findViewById(R.id.checkbox);

        // Only one line is used, so the layout's subtitle view is taken out of the layout, not
        // just hidden.
        findViewById(R.id.subtitle).setVisibility(View.GONE);

        // The layout's refresh view is reused as the swap button, with the ic_swap image.
        swapButton = (ImageView) findViewById(R.id.refresh);
        swapButton.setImageResource(R.drawable.ic_swap);
        // Because the box is not clickable, touching it never toggles it directly; checking goes
        // through setChecked or toggle.
        checkBox.setClickable(false);
        checkBox.setOnCheckedChangeListener(this);
    }

    public void setSelectable(boolean selectable) {
        if (selectable) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public void toggle() {
        // Toggle the checkbox that is in this custom layout
        setChecked(!checkBox.isChecked());
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    public void setTitle(String string) {
        titleView.setText(string);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    /**
     * Overrides View's method so a click listener lands only on the swap button, not on the whole
     * row, which leaves row clicks to the list.
     */
    public void setOnClickListener(OnClickListener listener) {
        swapButton.setOnClickListener(listener);
    }

    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Keeps the box in step with the reported state before telling the outer listener, which
        // may be null.
        setChecked(checked);

        if (checkedChangeListener != null)
            checkedChangeListener.onCheckedChanged(button, checked);
    }

}
