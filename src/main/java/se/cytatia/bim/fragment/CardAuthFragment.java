/*
 * Guards the stored card data behind a four-character PIN kept in preferences, working in one of
 * two modes chosen when the view is built. If no 4-character PIN is stored, the user types a PIN
 * twice and a matching pair is saved; otherwise a single field checks the entry against the stored
 * PIN and counts failures in preferences. Both modes end by reporting a FinishMsgId to the host
 * activity through the listener that onAttach casts, so the fragment must be attached before
 * onCreateView runs. The Done key on either field presses the button, so keyboard and button share
 * one click handler.
 */
package se.cytatia.bim.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import se.cytatia.bim.OnBimActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimOkDialogFragment;
import se.cytatia.bim.service.CreditCardHandler;
import se.cytatia.bim.util.PrefUtil;

public class CardAuthFragment extends SuperFragment
{
	private View mRoot;
	private EditText pswEdit;
	private EditText pswCnfEdit;
	/**
	 * Set in onAttach and used for the action bar title, the progress bar and finish reports.
	 */
	private OnBimActivityFragmentListener listener;
	private Button confirmPinButton;
	private View pinCnfLabel;

	public static CardAuthFragment newInstance()
	{
		return new CardAuthFragment();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		mRoot = inflater.inflate(R.layout.card_manager_security_pin_view, container, false);

		pswEdit = (EditText)mRoot.findViewById(R.id.card_manager_security_pin_view_enter_pin);
		pswCnfEdit = (EditText)mRoot.findViewById(R.id.card_manager_security_pin_view_confirm_entered_pin);
		pswEdit.setRawInputType(InputType.TYPE_CLASS_PHONE);
		pswCnfEdit.setRawInputType(InputType.TYPE_CLASS_PHONE);
		pinCnfLabel = mRoot.findViewById(R.id.card_manager_security_pin_pin_confirm_label);
		confirmPinButton = (Button)mRoot.findViewById(R.id.card_manager_security_confirm_button);

		// Setup mode is chosen whenever the stored PIN is not exactly 4 characters long, so any
		// other stored value counts as unset.
		if (PrefUtil.getAutheticationPinCode(getActivity()).length() != 4) // not set
		{
			listener.getBimActionBar().setTitle(getString(R.string.card_manager_fragment_enter_pin_title));
			// Done goes on the confirm field here because it is the last field filled in setup
			// mode; verify mode puts it on the first field instead.
			pswCnfEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
			confirmPinButton.setOnClickListener(new OnClickListener()
			{

				public void onClick(View view)
				{
					String pinCode = pswEdit.getText().toString();

					// Only a minimum length is checked. A 5-character PIN that matches its
					// confirmation is saved, and because the mode test above needs exactly 4, the
					// next view would open in setup mode again.
					if (pinCode.length() < 4)
					{
						showDialog(R.string.card_outh_dialog_phone_error_title_str, R.string.card_outh_dialog_phone_error_boody_str, false);
					}
					else if (pinCode.compareTo(pswCnfEdit.getText().toString()) == 0)
					{
						// The PIN is saved before the finish report so that a later view of this
						// fragment finds it and opens in verify mode.
						PrefUtil.setAutheticationPinCode(getActivity(), pinCode);
						hideSoftKeyboard();
						listener.onFinish(FinishMsgId.OUTH_CARD_SECURITY_PIN_OK);
					}
					else
					{
						showDialog(R.string.card_outh_dialog_phone_error_title_str, R.string.card_outh_dialog_phone_not_identical_str, false);
					}
				}
			});
		}
		else
		{
			confirmPinButton.setText(getString(R.string.dialog_default_ok));
			pswCnfEdit.setVisibility(View.GONE);
			pinCnfLabel.setVisibility(View.GONE);
			pswEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
			TextView pinEditTxt = (TextView)mRoot.findViewById(R.id.card_manager_security_pin_view_enter_pin_label);
			pinEditTxt.setText(getString(R.string.card_manager_fragment_enter_pin_label));
			confirmPinButton.setOnClickListener(new OnClickListener()
			{

				public void onClick(View view)
				{
					String pinCode = PrefUtil.getAutheticationPinCode(getActivity());
					String enteredPinCode = pswEdit.getText().toString();
					// Counts consecutive wrong entries so far; a correct entry resets it to 0
					// below.
					int pinErrors = PrefUtil.getAutheticationPinCodeRetries(getActivity());

					if (enteredPinCode.length() < 4)
					{
						showDialog(R.string.card_outh_dialog_phone_error_title_str, R.string.card_outh_dialog_phone_error_boody_str, false);
					}
					else
					{
						if (enteredPinCode.compareTo(pinCode) == 0)
						{
							listener.enableProgressBar(true);
							PrefUtil.setAutheticationPinCodeRetries(getActivity(), 0);
							hideSoftKeyboard();
							listener.onFinish(FinishMsgId.OUTH_CARD_SECURITY_PIN_OK);
						}
						else
						{
							// The limit is reached on the third wrong entry in a row. With 2
							// stored failures, 2 + 1 = 3 >= 3 takes this branch; with 1 stored, 1
							// + 1 = 2 is saved and the user may retry.
							if ((pinErrors + 1) >= 3)
							{
								// The counter reset, PIN reset and deletion of all card info run
								// at once; only the finish report waits for the dialog's OK,
								// because finish is passed as true.
								PrefUtil.setAutheticationPinCodeRetries(getActivity(), 0);
								showDialog(R.string.card_outh_dialog_phone_error_title_str, R.string.card_outh_dialog_phone_no_retries_left_str, true);
								PrefUtil.setAutheticationPinCode(getActivity(),getString(R.string.default_pref_string));
								CreditCardHandler.getInstance(getActivity()).deleteAllCreditCardInfoTable();
							}
							else
							{
								PrefUtil.setAutheticationPinCodeRetries(getActivity(), pinErrors + 1);
								showDialog(R.string.card_outh_dialog_phone_error_title_str, R.string.card_outh_dialog_phone_wrong_boody_str, false);
							}
						}
					}
				}
			});
		}

		pswEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					// Returning true consumes the Done action after sending it to the same click
					// handler as the button.
					confirmPinButton.performClick();
					return true;
				}
				return false;
			}
		});

		pswCnfEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					confirmPinButton.performClick();
					return true;
				}
				return false;
			}
		});

		return mRoot;
	}

	/**
	 * Shows a one-button dialog; finish is true only after the retry limit, and only then does OK
	 * also report OUTH_CARD_SECURITY_NO_RETRIES.
	 */
	private void showDialog(int titleResource, int messageResource, final boolean finish)
	{
		final BimOkDialogFragment dialog = BimOkDialogFragment.newInstance(titleResource, messageResource, R.string.dialog_ok_label);
		dialog.setCallback(new BimDialogFragmentListener()
		{

			public void onPositiveButton()
			{
				dialog.dismiss();
				if (finish)
				{
					listener.onFinish(FinishMsgId.OUTH_CARD_SECURITY_NO_RETRIES);
					hideSoftKeyboard();
				}
			}

			public void onNegativeButton()
			{
				dialog.dismiss();
			}

			public void onDismiss()
			{
			}
		});

		dialog.show(this.getActivity().getSupportFragmentManager(), "fire Tickets");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			listener = (OnBimActivityFragmentListener)activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnBimActivityFragmentListener");
		}
	}

	private void hideSoftKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		// Uses the PIN field's window token, which exists while the view is attached, as it is in
		// onPause.
		imm.hideSoftInputFromWindow(pswEdit.getWindowToken(), 0);
	}

	private void showSoftKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm != null)
		{
			// Toggling shows the keyboard when it is hidden; onResume calls this after the PIN
			// field takes focus so that the keyboard opens for that field.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		pswEdit.requestFocus();
		showSoftKeyboard();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		hideSoftKeyboard();
	}

}
