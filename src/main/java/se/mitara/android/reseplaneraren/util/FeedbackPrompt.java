/*
 * getInstance keeps one prompt per activity, and show checks and sets the "asked" flag before it
 * builds the dialog. For a language other than "sv", the page address gets a fragment with the
 * language code.
 */
package se.mitara.android.reseplaneraren.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.WebActivity;
import se.mitara.android.reseplaneraren.ogt.R;

/**
 * Asks the user once for feedback. Yes opens the feedback page in WebActivity. Once asked, the
 * prompt is not shown again (prefs file "feedback_prompt").
 */
public class FeedbackPrompt {
	private static final String FEEDBACK_URL = "https://www.transitservice.example/kundservice/synpunkter-pa-trafikinformation/";
	private static FeedbackPrompt instance;

	private final Activity activity;
	private AlertDialog dialog;

	private FeedbackPrompt(Activity activity) {
		this.activity = activity;
	}

	public static FeedbackPrompt getInstance(Activity activity) {
		// A different activity replaces the held prompt, so the dialog is always built on the
		// activity that asked for it.
		if (instance == null || instance.activity != activity) {
			instance = new FeedbackPrompt(activity);
		}
		return instance;
	}

	public boolean isShown() {
		return dialog != null && dialog.isShowing();
	}

	public void show() {
		final SharedPreferences prefs = activity.getSharedPreferences("feedback_prompt", Context.MODE_PRIVATE);
		// A finishing activity also returns early, and the flag stays unset then, so a later show
		// can still ask.
		if (prefs.getBoolean("asked", false) || activity.isFinishing()) {
			return;
		}
		// The flag is committed before the dialog opens, so the prompt counts as asked whether the
		// user answers, cancels or leaves.
		prefs.edit().putBoolean("asked", true).commit();
		dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.feedback_title)
				.setMessage(R.string.feedback_message)
				.setPositiveButton(R.string.yes_please, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						Intent intent = new Intent(activity, WebActivity.class);
						intent.putExtra(WebActivity.URL_KEY, FEEDBACK_URL
								+ ("sv".equals(AppConfig.currentLanguage()) ? "" : "#googtrans(" + AppConfig.currentLanguage() + ")"));
						intent.putExtra(WebActivity.TITLE_KEY, activity.getString(R.string.feedback_title));
						activity.startActivity(intent);
					}
				})
				.setNegativeButton(R.string.no_thanks, null)
				.show();
	}
}
