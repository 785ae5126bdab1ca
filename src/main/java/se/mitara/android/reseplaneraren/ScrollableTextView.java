/*
 * A TextView that always reports itself as focused. It pads its text with trailing spaces up to
 * about the view's width and pads again whenever the size changes.
 */
package se.mitara.android.reseplaneraren;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollableTextView extends TextView {
	
	private String text = "";

	public ScrollableTextView(Context context) {
		super(context);
	}
	
	public ScrollableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ScrollableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Only focus gains are passed on to TextView, so it never handles a loss of focus.
		if (focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}
	
	@Override
	public void onWindowFocusChanged(boolean focused) {
		if (focused)
			super.onWindowFocusChanged(focused);
	}
	
	@Override
	public boolean isFocused() {
		return true;
	}
	
	/**
	 * Applies to String arguments only. Text set through other setText overloads is not padded.
	 */
	public void setText(String text) {
		this.text = text;
		padText();
	}
	
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		padText();
	}
	
	// Pads the text with spaces so it fills the view's width
	private void padText() {
		String myText = text;
		float spaceWidth = textWidth(" ");
		// For example, a 300 px wide view with 5 px spaces gives 60, and a 10-character text gets
		// 50 spaces. Text longer than 60 characters is left as is. Before layout the measured
		// width is 0, so no padding is added.
		int spaceNum = (int) (getMeasuredWidth()/spaceWidth);
		if (text.length() <= spaceNum) {
			int padLength = spaceNum - myText.length();
			
			for (int i = 0; i < padLength; i++) {
				myText = myText + " ";
			}
		}
		super.setText(myText);
	}
	
	public float textWidth(String text) {
	    return getPaint().measureText(text);
	}
	
}
