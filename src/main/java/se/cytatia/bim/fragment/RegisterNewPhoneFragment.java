/*
 * Screen for changing the phone number, built on the registration flow of RegisterFragment.
 * registerPhoneExe stores the typed number as a pending new number and sends appid, guid, language
 * and number to the server. The number the base class reads back is this pending one.
 * saveUserActivatedCredentials copies the pending number over the registered one, and onDestroy
 * resets the pending number.
 */
package se.cytatia.bim.fragment;

import android.os.Bundle;

import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.RegisterPhone;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.UpdatePhoneNumberControl;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

public class RegisterNewPhoneFragment extends RegisterFragment implements
		OnHttpModelControlListener {

	public static RegisterNewPhoneFragment newInstance(String language) {
		RegisterNewPhoneFragment fragment = new RegisterNewPhoneFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("application-language", language);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public String getLanguage() {
		return getArguments().getString("application-language");
	}

	@Override
	public void onResume() {
		super.onResume();
		showSoftKeyboard();
	}

	@Override
	protected void clearRegisterCodeView() {
		userInput.setText("");
	}

	private void saveNewPhoneNumberToPref(String phoneNumber) {
		PrefUtil.setNewRegistredPhoneNumber(getActivity(), phoneNumber);
	}

	@Override
	protected void savePhoneNumberToPref(String phoneNumber) {
		// Copies the pending number stored by registerPhoneExe into the registered-number pref, so
		// that call must have run first.
		String newPhone = PrefUtil.getNewRegistredPhoneNumber(getActivity());
		PrefUtil.setRegistredPhoneNumber(getActivity(), newPhone);
		AnalyticsTracker.getInstance().reportEvent("Registration",
				"Re-registered", null);
	}

	@Override
	protected String getRegistredPhoneNumber() {
		return PrefUtil.getNewRegistredPhoneNumber(getActivity());
	}

	@Override
	protected void saveUserRegisterCredentials(RegisterPhone phone) {

	}

	@Override
	protected void registerPhoneExe(String phoneNumber) {
		state = RegisterFragmentState.REGISTER_PHONE_IN_PROGRESS;

		String appid = PrefUtil.getApplicationAppidPref(getActivity());
		String guid = PrefUtil.getApplicationGuidPref(getActivity());

		// UpdatePhoneNumberControl receives the values in this order: appid, guid, language,
		// number. Keep the two sides in step when changing either.
		String[] data = { appid, guid, getLanguage(), phoneNumber };

		// The number is stored before the request starts, so the pending value is already in place
		// when the result comes back.
		saveNewPhoneNumberToPref(phoneNumber);

		new UpdatePhoneNumberControl(data, this, getActivity().getResources()
				.openRawResource(R.raw.keystore)).execute();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void saveUserActivatedCredentials() {
		savePhoneNumberToPref(getRegistredPhoneNumber());
	}

	@Override
	public void onDestroy() {
		// This runs before super.onDestroy, so getActivity() still returns the host when the
		// pending number is reset.
		PrefUtil.setNewRegistredPhoneNumber(getActivity(), "");
		super.onDestroy();
	}
}
