/*
 * A LinearLayout that fills itself from the empty layout resource, passes text to its text child
 * through two setText overloads, and consumes every touch so views behind it never react.
 */
package se.mitara.android.reseplaneraren;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.mitara.android.reseplaneraren.ogt.R;

public class EmptyView extends LinearLayout implements View.OnTouchListener {
	
	private TextView textView;
	
	public EmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public EmptyView(Context context) {
		super(context);
		initView(context);
	}
	
	private void initView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root attaches the layout's children to it directly, which is
		// what lets the findViewById lookup below find the text child.
		inflater.inflate(R.layout.empty, this);

		textView = (TextView) findViewById(R.id.text);

		setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View view, MotionEvent motion) {
		return true; // consume all touches on the empty view
	}
	
	public void setText(String text) {
		textView.setText(text);
	}
	
	/**
	 * Resolves the resource id through this view's resources before handing the string to the text
	 * child.
	 */
	public void setText(int stringId) {
		textView.setText(getResources().getString(stringId));
	}
	
}
