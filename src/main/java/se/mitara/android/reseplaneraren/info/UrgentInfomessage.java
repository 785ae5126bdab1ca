/*
 * Displays one urgent message from the intent. When OK is pressed, it records that message's case
 * number as acknowledged, so UrgentInfoFragment will not show that number or any lower one again.
 */
package se.mitara.android.reseplaneraren.info;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.ogt.R;

public class UrgentInfomessage extends BaseActivity {
	private TextView messageView;
	private String message;
	private SharedPreferences prefs;
	private long caseNo;
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.urgent_info_message);
		
		messageView = (TextView) findViewById(R.id.urgent_info_message_messagetext);
		setTitle(R.string.urgent_info_message_title_string);
		
		Intent intent = getIntent();
		this.message = intent.getStringExtra("message");
		// Without a "CASENO" extra the number is 0, and pressing OK then stores 0.
		this.caseNo = intent.getLongExtra("CASENO", 0);

		messageView.setText(message);
	}
	
	public void okButtonPressed(View v) {
		prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		// Written to the same "prefs" file that UrgentInfoFragment reads.
		ed.putLong("LAST_URGENT_CASENO", caseNo);
		ed.commit();
		finish();
	}
}
