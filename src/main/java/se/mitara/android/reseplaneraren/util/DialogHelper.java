package se.mitara.android.reseplaneraren.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import se.mitara.android.reseplaneraren.ogt.R;

/**
 * The app's message dialogs: an alert with title and text, a server error with its message and
 * code, and a connection or generic error. The other names are the same dialogs. A dialog asked
 * to finish closes its activity when dismissed.
 */
public class DialogHelper {

	public static void show(final Context context, String title, String message, int id, final boolean finish) {
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (finish && context instanceof Activity) {
							((Activity) context).finish();
						}
					}
				})
				.show();
	}

	public static void show(Activity activity, String title, String message, int id) {
		show(activity, title, message, id, false);
	}

	public static void showAlert(Activity activity, String title, String message, int id) {
		show(activity, title, message, id, false);
	}

	public static void showAlert(Activity activity, String message, int id) {
		show(activity, activity.getString(R.string.observ), message, id, false);
	}

	/** A server answer with an error: its message, with the code in the title. */
	public static void showServerError(Activity activity, String message, int code, boolean finish) {
		show(activity, activity.getString(R.string.dialog_server_error_title, code), message, code, finish);
	}

	public static void showServerError(Activity activity, String message, int code) {
		showServerError(activity, message, code, false);
	}

	public static void showError(Activity activity, String message, int code) {
		showServerError(activity, message, code, false);
	}

	public static void showErrorDialog(Activity activity, String message, int code) {
		showServerError(activity, message, code, false);
	}

	public static void showErrorDialog(Activity activity, int code, String message) {
		showServerError(activity, message, code, false);
	}

	public static void showMessage(Activity activity, String message, int code, boolean finish) {
		showServerError(activity, message, code, finish);
	}

	/** No answer from the server. */
	public static void showConnectionError(Context context, boolean finish) {
		show(context, context.getString(R.string.dialog_error_title),
				context.getString(R.string.dialog_connection_error), 0, finish);
	}

	public static void showConnectionError(Context context) {
		showConnectionError(context, false);
	}

	public static void showConnectionErrorDialog(Activity activity) {
		showConnectionError(activity, false);
	}

	public static void showNetworkError(Activity activity) {
		showConnectionError(activity, false);
	}

	/** An answer that could not be used. */
	public static void showError(Activity activity) {
		show(activity, activity.getString(R.string.dialog_error_title),
				activity.getString(R.string.dialog_default_error), 0, false);
	}

	public static void showDefaultError(Activity activity) {
		showError(activity);
	}

	public static void showServiceErrorDialog(Activity activity) {
		showError(activity);
	}
}
