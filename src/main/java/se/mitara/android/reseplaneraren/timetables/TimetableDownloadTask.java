/*
 * Downloads one or more timetable files on a background thread while a horizontal progress dialog
 * shows the overall percentage. It then registers each timetable and reports the outcome to the
 * hosting TimetablesBaseActivity. Each file is streamed into a temporary directory that is emptied
 * at the start, optionally replaces the stored file, and is renamed onto the stored path.
 * onPreExecute creates the dialog that the progress, finish and cancel paths all use, and
 * dismissing that dialog cancels the task. The context must be a TimetablesBaseActivity, because
 * it is cast to one when reporting.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;
import se.mitara.android.reseplaneraren.util.DialogHelper;
import se.mitara.android.reseplaneraren.util.TimetableFiles;
import se.mitara.android.reseplaneraren.util.TravelUtils;

public class TimetableDownloadTask
		extends
			AsyncTask<TimetableInfo, Integer, Boolean>
		implements DialogInterface.OnDismissListener {
	/**
	 * Created in onPreExecute, so it exists before any progress update or result arrives.
	 */
	ProgressDialog progressDialog;
	Context context;
	boolean deleteExisting;
	/**
	 * Set on the background thread by downloadTimetables and read in onDownloadFinished to
	 * register the batch.
	 */
	TimetableInfo[] timetables;

	public TimetableDownloadTask(Context context) {
		this(context, false);
	}

	public TimetableDownloadTask(Context context, boolean deleteExisting) {
		super();
		this.deleteExisting = deleteExisting;
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(TimetableInfo... timetables) {
		return downloadTimetables(timetables);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onDownloadFinished(result);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		onDownloadProgress(progress);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Create a new progress dialog
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context
				.getString(R.string.downloading_timetable));
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setOnDismissListener(this);
		progressDialog.show();
	}

	protected void onDownloadFinished(Boolean result) {
		super.onPostExecute(result);

		// Any exception on any file turns the whole result false, and then none of the batch is
		// registered, even files already renamed into place.
		if (result) {
			for (int i = 0; i < timetables.length; ++i) {
				TimetableFiles.addTimetable(context, timetables[i]);
			}
		}

		((TimetablesBaseActivity) context).onTimetableDownloaded(result);

		// An IllegalArgumentException from dismiss is logged and ignored, so the error dialog
		// below is still shown.
		try {
			progressDialog.dismiss();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		// If result is false (i.e. download failed), show error dialog
		if (!result) {
			DialogHelper.showConnectionError(context);
		}
	}

	protected Boolean downloadTimetables(TimetableInfo... timetables) {
		Boolean result;

		try {
			this.timetables = timetables;

			// Emptying and recreating the temp directory at the start of each run clears partial
			// files left by an earlier run.
			TravelUtils.deleteRecursively(
					new File(TimetableInfo.staticGetTempStorageDir(context)));
			new File(TimetableInfo.staticGetTempStorageDir(context)).mkdirs();

			for (int i = 0; i < timetables.length; ++i) {
				TimetableInfo timetable = timetables[i];
				URL url = new URL(timetable.getUrl());
				URLConnection connection = url.openConnection();
				connection.connect();
				// The length only scales the progress figure; the bytes themselves come from the
				// second open of the URL below.
				int fileLength = connection.getContentLength();

				// Download the file
				InputStream input =
						new BufferedInputStream(url.openStream());
				OutputStream output =
						new FileOutputStream(timetable.getAbsoluteTempFile(context));

				byte data[] = new byte[1024];
				long total = 0;
				int count;

				while ((count = input.read(data)) != -1) {
					total += count;
					// Example: two files (i = 1, n = 2) with the second at 500 of 1000 bytes gives
					// (100 + 500*100/1000)/2 = 75. A length of 0 throws ArithmeticException, which
					// ends the task with false.
					publishProgress((int) ((i * 100 + total * 100 / fileLength)
							/ timetables.length));
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();

				// With deleteExisting set, the stored file is removed before the temp file is
				// renamed onto its path.
				if (deleteExisting) {
					// Delete previous timetable
					File lastFile =
							new File(timetable
									.getAbsoluteFile(context));
					lastFile.delete();
				}

				File newFile =
						new File(timetable
								.getAbsoluteTempFile(context));
				newFile.renameTo(new File(timetable.getAbsoluteFile(context)));
			}

			// Reached only after every file in the batch has been written and renamed.
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * progress[0] is the overall 0 to 100 figure from downloadTimetables, matching the dialog's
	 * maximum of 100.
	 */
	protected void onDownloadProgress(Integer... progress) {
		super.onProgressUpdate(progress);

		try {
			progressDialog.setProgress(progress[0]);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDismiss(DialogInterface d) {
		// Any dismissal, including the one in onDownloadFinished, lands here; a task that has
		// already finished is not affected by cancel.
		cancel(true); // Just cancel the task
	}

	@Override
	public void onCancelled() {
		((TimetablesBaseActivity) context).onTimetableDownloaded(false);

		try {
			progressDialog.dismiss();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
}
