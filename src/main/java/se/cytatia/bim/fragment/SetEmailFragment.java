package se.cytatia.bim.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Pattern;

import se.cytatia.bim.R;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimOkDialogFragment;
import se.cytatia.bim.util.PrefUtil;

/**
 * A layout to set/change/remove e-mail on user. This layout will hide soft
 * keyboard and return the entered e-mail address via {@code getEnteredEmail} if
 * {@code validate} returns true.
 */
public class SetEmailFragment extends SuperFragment {

	/**
	 * The host activity must implement this. Its fragment manager is used to show the wrong-format
	 * dialog.
	 */
	public interface SetEmailFragmentCallback {
		FragmentManager getSupportFragmentManager();

		void removeEmail();
	}

	private static final boolean DEBUG = false;
	private static final String TAG = "SetEmailFragment";

	private static final Pattern EMAIL_ADDRESS = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9]"
					+ "[a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

	public static final String ARGUMENT_HIDE_REMOVE_EMAIL_BUTTON = "argument_hide_remove_email_button";

	public static final String ARGUMENT_DESCRIPTION_STRING_RESOURCE = "argument_description_string_resource";

	private View mRoot;

	private EditText mEditText;

	private Button mClearButton;

	private SetEmailFragmentCallback mCallback;

	private boolean mHideRemoveEmailButton;

	private int mDescriptionStringResource;

	private TextView mDescriptionText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are optional. Without them the remove button stays visible and the layout's
		// own description text is kept.
		if (getArguments() != null) {
			mHideRemoveEmailButton = getArguments().getBoolean(
					ARGUMENT_HIDE_REMOVE_EMAIL_BUTTON, false);
			// Defaults to 0, which means no description override (checked in onCreateView).
			mDescriptionStringResource = getArguments().getInt(
					ARGUMENT_DESCRIPTION_STRING_RESOURCE);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// Casting before super.onAttach makes a host without the callback fail at once.
		try {
			mCallback = (SetEmailFragmentCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement " + SetEmailFragmentCallback.class.getName());
		}
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.set_email_fragment_view, container,
				false);

		mEditText = (EditText) mRoot.findViewById(R.id.set_email_input);
		mClearButton = (Button) mRoot.findViewById(R.id.remove_email_button);
		mDescriptionText = (TextView) mRoot.findViewById(R.id.description);

		if (mHideRemoveEmailButton) {
			mClearButton.setVisibility(View.GONE);
		} else {
			mClearButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mEditText.setText("");
				}
			});
		}

		if (mDescriptionStringResource != 0) {
			mDescriptionText.setText(mDescriptionStringResource);
		}

		return mRoot;
	}

	/**
	 * Fill email field with any saved e-mail address on startup.
	 * 
	 * {@code getEnteredEmail} will return the e-mail address whether the user
	 * has touched the field or not.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so text typed before leaving the screen is replaced by the stored
		// address.
		updateViewWithStoredEmail();
	}

	/**
	 * The stored address may be null. The field then shows empty, and the cursor is only moved to
	 * the end when there is text.
	 */
	private void updateViewWithStoredEmail() {
		String e = PrefUtil.getEmailPref(getActivity());
		mEditText.setText(e);
		if (e != null)
			mEditText.setSelection(e.length());
	}

	/**
	 * 
	 * @return the e-mail address entered in the edit text field, empty if the
	 *         user has left the text field empty.
	 */
	public String getEnteredEmail() {
		// Trimmed, so input of only whitespace counts as empty.
		String email = mEditText.getText().toString().trim();
		return email;
	}

	private boolean validateEmail(String email) {
		return EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Empty input is valid, so the user can clear the address. Non-empty input must match
	 * EMAIL_ADDRESS; otherwise a dialog is shown and false is returned without waiting for the
	 * dialog.
	 */
	public boolean validate() {
		String email = getEnteredEmail().trim();
		boolean enteredEmailIsValid = true;

		// Validate input email only if it is not empty!
		// Otherwise remove option has no effect
		if (!TextUtils.isEmpty(email) && !validateEmail(email)) {
			enteredEmailIsValid = false;

			/*
			 * Show dialog telling user to enter correct e-mail address
			 */
			BimOkDialogFragment dialog = BimOkDialogFragment.newInstance(
					R.string.register_email_wrong_format_title_str,
					R.string.register_email_wrong_format_body_str,
					R.string.dialog_ok_label);

			dialog.setCallback(new BimDialogFragmentListener() {

				@Override
				public void onPositiveButton() {
					// Nothing special

				}

				@Override
				public void onNegativeButton() {
					// No-op

				}

				@Override
				public void onDismiss() {
					// No-op

				}
			});

			dialog.show(mCallback.getSupportFragmentManager(), "wrong_email");
		}

		return enteredEmailIsValid;
	}

	/**
	 * Needs onCreateView to have run, since it uses the edit text's window token. It does nothing
	 * if the input service is unavailable.
	 */
	public void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
	}

}
