/*
 * Variant of the user agreement screen used during purchase. It keeps its URL under its own
 * argument key, which the base onCreateView reads through the overridden getter, and it accepts
 * through the ic_user_agreement_accept menu item. It holds its own listener reference, set in
 * onAttach after the base class has set its copy.
 */
package se.cytatia.bim.fragment;

import android.app.Activity;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;

import se.cytatia.bim.OnFragmentActivityListener;
import se.cytatia.bim.R;
import se.cytatia.bim.constants.FinishMsgId;

public class UserAgreementPurchaseFragment extends UserAgreementFragment {
	private OnFragmentActivityListener listener;

	public static UserAgreementPurchaseFragment newInstance(String url) {
		UserAgreementPurchaseFragment myFragment = new UserAgreementPurchaseFragment();

		Bundle args = new Bundle();
		args.putSerializable("UserAgreementPurchaseFragment-url", url);
		myFragment.setArguments(args);

		return myFragment;
	}

	public UserAgreementPurchaseFragment() {
		super();
	}

	/**
	 * Overrides the base getter, so the agreement request started in the base onCreateView reads
	 * this key.
	 */
	@Override
	public String getUserAgreementUrl() {
		return (String) this.getArguments().getSerializable("UserAgreementPurchaseFragment-url");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		switch (item.getItemId()) {
		case R.id.ic_user_agreement_accept:
			listener.onFinish(FinishMsgId.REGISTER_USER_AGREEMENT_CONFIRM_OK);
			returnValue = true;
			break;
		default:
			break;
		}
		if (!returnValue) {
			// Other items go to the base class, which still handles ic_register_next.
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnFragmentActivityListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnBimActivityFragmentListener");
		}
	}

	@Override
	public void onMessage(int what) {
		// Same mapping as the base class, but sent through this class's own listener field.
		if (what == 2) {
			listener.onFinish(FinishMsgId.REGISTER_ON_BACK);
		}
	}
}
