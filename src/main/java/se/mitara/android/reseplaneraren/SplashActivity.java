/*
 * Splash screen that opens MainActivity after about one second or on a tap, whichever comes first,
 * and then finishes itself.
 */
package se.mitara.android.reseplaneraren;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import se.mitara.android.reseplaneraren.ogt.R;

public class SplashActivity extends BaseActivity {
	
	/**
	 * A new task is created for each activity instance, since an AsyncTask can run only once.
	 */
	AsyncTask<Void, Void, Void> splashTask = new AsyncTask<Void, Void, Void>() {

		@Override
		protected Void doInBackground(Void... params) {
			SystemClock.sleep(1000);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Guards against a task already cancelled by a tap or by onDestroy launching the main
			// screen again.
			if (!isCancelled()) {
				dissmissSplash(null);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		splashTask.execute();
	}

	/**
	 * Back or a rotation destroys the splash; its pending task must not open the main screen then.
	 */
	@Override
	protected void onDestroy() {
		splashTask.cancel(true);
		super.onDestroy();
	}

	/**
	 * Called by a tap with the view or by the task with null. Cancelling first keeps the timer
	 * from starting a second launch.
	 */
	public void dissmissSplash(View view) {
		splashTask.cancel(true);
		
		this.launchMainActivity();
	}
	
	private void launchMainActivity() {
        Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

}
