package se.cytatia.bim.ticket;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

public class DestinationTextView extends TextView {
  private String mDestinationText = "";
  private String mBigZoneText = "";

  public DestinationTextView(Context context) {
    super(context);
  }

  public DestinationTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DestinationTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void setDestinationText(String destinationText, String bigZoneText) {
    if (TextUtils.isEmpty(destinationText)) {
      mDestinationText = "";
    } else {
      // English locale keeps the uppercasing independent of the device locale, for example Turkish
      // dotted and dotless i.
      mDestinationText = destinationText.toUpperCase(Locale.ENGLISH);
    }
    if (TextUtils.isEmpty(bigZoneText)) {
      mBigZoneText = "";
    } else {
      mBigZoneText = bigZoneText.toUpperCase(Locale.ENGLISH);
    }
    setText(adaptTextToFitWidth());
  }

  private CharSequence adaptTextToFitWidth() {
    if (TextUtils.isEmpty(mBigZoneText)) {
      return mDestinationText;
    }

    // Before layout the width is 0 and nothing could fit, so the loop is skipped. onSizeChanged
    // fills the text in once a width exists.
    if (getWidth() == 0) {
      return "";
    }

    String text = new String(mDestinationText);

    String bigZoneAddon = " (" + mBigZoneText + ")";
    while (text.length() > 0 && getPaint().measureText(text + bigZoneAddon) > getWidth()) {
      // Cuts two characters per pass until destination plus " (ZONE)" fits, or the destination is
      // gone. The zone suffix itself is never shortened.
      text = text.substring(0, Math.max(0, text.length() - 2));
    }

    return text + bigZoneAddon;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Fits the text again to the new width; setDestinationText fits it to the width it is set at.
    setText(adaptTextToFitWidth());
  }

}
