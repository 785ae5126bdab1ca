/*
 * First registration screen, which fills a title, body and button from fixed string resources and
 * leaves every step forward to the host activity. The button and the action bar item
 * ic_register_next both call onNext, which reports CONFIRM_OK through the listener cast in
 * onAttach. A message of 2 from the host is answered with REGISTER_ON_BACK. The back key is
 * consumed on the root view, so leaving this screen depends on the host.
 */
package se.cytatia.bim.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import se.cytatia.bim.OnRegisterActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.constants.FinishMsgId;

public class RegisterInitFragment extends SuperFragment {

	/**
	 * The language is kept in the arguments Bundle, which survives re-creation. getLanguage reads
	 * it back with getString, which works because the stored value is a String.
	 */
	public static RegisterInitFragment newInstance(String language) {
		RegisterInitFragment fragment = new RegisterInitFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("application-language", language);
		fragment.setArguments(bundle);
		return fragment;
	}

	public String getLanguage() {
		return getArguments().getString("application-language");
	}

	private View mRoot;
	private Button confirmButton;
	private TextView titleTxt;
	private TextView contentTxt;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		mRoot = inflater.inflate(R.layout.register_init_fragment_view,
				container, false);

		titleTxt = (TextView) mRoot
				.findViewById(R.id.register_init_fragment_title);
		contentTxt = (TextView) mRoot
				.findViewById(R.id.register_init_fragment_main_content);

		confirmButton = (Button) mRoot
				.findViewById(R.id.register_init_fragment_already_received_send_ok_button);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onNext();
			}
		});

		// Swallow the back key
		mRoot.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Only the back key is marked as handled by returning true; every other key
				// returns false and keeps its normal handling.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});

		titleTxt.setText(R.string.register_init_screen_1_title);
		contentTxt.setText(R.string.register_init_screen_1_body);
		confirmButton
				.setText(R.string.register_init_screen_1_button_txt);

		return mRoot;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setHasOptionsMenu(true);
		// Retaining the instance keeps this object and its fields across configuration changes,
		// while onAttach and onCreateView still run again for the new activity.
		setRetainInstance(true);
	}

	protected OnRegisterActivityFragmentListener listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnRegisterActivityFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnRegisterActivityFragmentListener");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		if (item.getItemId() == R.id.ic_register_next) {
			onNext();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	protected void onNext() {
		listener.onFinish(FinishMsgId.CONFIRM_OK);
	}

	@Override
	public void onMessage(int msg) {
		if (msg == 2) {
			listener.onFinish(FinishMsgId.REGISTER_ON_BACK);
		}
	}
}
