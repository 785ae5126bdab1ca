/*
 * Registers the phone in two server round trips and tracks progress in a RegisterFragmentState. On
 * the first screen the user enters a phone number: registerPhoneExe saves it, sets
 * PHONE_IN_PROGRESS and sends it through ServerCommunicator, and onData stores the returned guid
 * and app id, then switches to the code screen. There a 4-character code goes out with that guid
 * and app id; a successful reply marks the app registered and initiated and, once the user
 * confirms a dialog, calls onRegistration on the host. onError moves the state back one step so
 * the same screen can be retried. The instance is retained, so the state and pending replies
 * outlive rotation.
 */
package se.cytatia.bim.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import se.cytatia.bim.OnRegisterActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.domain.model.RegisterCode;
import se.cytatia.bim.domain.model.RegisterPhone;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.fragment.dialog.BimOkDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

public class RegisterFragment extends SuperFragment implements OnHttpModelControlListener
{

	/**
	 * Screen ids passed to setScreen and reported to the host through
	 * onRegisterPhoneNumberScreenShown.
	 */
	public static final int		INIT_SCREEN				= 0;
	public static final int		REGISTER_CODE_SCREEN	= 1;

	/**
	 * What code of mHandler messages that return the fragment to the phone number screen.
	 */
	protected static final int	ON_MSG					= 0x00000101;

	/**
	 * Forward order is INIT, REGISTER_PHONE_IN_PROGRESS, REGISTER_PHONE,
	 * REGISTER_CODE_IN_PROGRESS, REGISTER_CODE; each IN_PROGRESS state falls back one step on
	 * error.
	 */
	protected enum RegisterFragmentState
	{
		INIT, REGISTER_PHONE_IN_PROGRESS, REGISTER_PHONE, REGISTER_CODE, REGISTER_CODE_IN_PROGRESS
	};

	protected OnRegisterActivityFragmentListener	listener;

	private View	mRoot;

	protected EditText	userInput;

	private TextView	titleTxt;

	private TextView	contentTxt;

	protected RegisterFragmentState	state;

	/**
	 * A Handler made without a Looper binds to the thread that creates the fragment, so the screen
	 * switch runs later on that thread, after the current call has returned.
	 */
	Handler	mHandler	= new Handler()
						{

							@Override
							public void handleMessage(Message msg)
							{

								switch (msg.what)
								{
									case ON_MSG:
										// The state is reset before setScreen so that it already
										// matches the screen when the host is told which screen is
										// shown.
										state = RegisterFragmentState.INIT;
										setScreen(msg.arg1);
										break;
									default:
										break;
								}

								super.handleMessage(msg);
							}
						};

	boolean	isOngoing	= false;

	public void onMessage(int what)
	{
		// Only what == 2 is handled: in INIT the host is told to finish, in REGISTER_PHONE the
		// phone screen is restored through mHandler, and every other state ignores it.
		if (what == 2)
		{

			switch (state)
			{
				case INIT:
					listener.onFinish(FinishMsgId.REGISTER_ON_BACK);
					break;
				case REGISTER_PHONE:
					Message msg = new Message();
					msg.arg1 = INIT_SCREEN;
					msg.what = RegisterFragment.ON_MSG;
					mHandler.sendMessage(msg);
					break;
				case REGISTER_CODE:
					break;
				case REGISTER_CODE_IN_PROGRESS:
					break;
				case REGISTER_PHONE_IN_PROGRESS:
					break;
				default:
					break;
			}

		}
	}

	public static RegisterFragment newInstance(String language)
	{
		RegisterFragment fragment = new RegisterFragment();

		// pass the language to the fragment as an argument
		Bundle args = new Bundle();
		// putSerializable stores the String here, and getLanguage reads it back with getString.
		args.putSerializable("application-language", language);
		fragment.setArguments(args);

		return fragment;
	}

	public String getLanguage()
	{
		String language = getArguments().getString("application-language");
		return language;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.setHasOptionsMenu(true);

		// The fragment is retained, so a view made anew after rotation keeps the step reached and
		// a reply still on its way is handled in it.
		if (state == null)
		{
			state = RegisterFragmentState.INIT;
		}
		mRoot = inflater.inflate(R.layout.register_fragment_view, container, false);

		// get the reference to text views in main content
		titleTxt = (TextView)mRoot.findViewById(R.id.register_title);
		contentTxt = (TextView)mRoot.findViewById(R.id.register_main_content);
		userInput = (EditText)mRoot.findViewById(R.id.register_fragment_number_input);

		userInput.setRawInputType(Configuration.KEYBOARD_12KEY);
		userInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				switch (actionId)
				{
					case EditorInfo.IME_ACTION_DONE:
						// do the confirm click action
						onNext();
						break;
					default:
				}
				// Returning false leaves the Done action to default handling after onNext has run.
				return false;
			}
		});

		// After re-creation the phone screen is shown in INIT and REGISTER_PHONE_IN_PROGRESS, and
		// the code screen in every later state.
		setScreen(state == RegisterFragmentState.INIT || state == RegisterFragmentState.REGISTER_PHONE_IN_PROGRESS ? INIT_SCREEN : REGISTER_CODE_SCREEN);

		mRoot.setOnKeyListener(new View.OnKeyListener()
		{ // disable back button from keyboard
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Consumes both the down and up events of the back key while the root view has
				// focus; other keys pass through.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});

		return mRoot;
	}

	private void showDialog(final int title, int msg)
	{
		final BimOkDialogFragment dialog = BimOkDialogFragment.newInstance(title, msg, R.string.dialog_ok_label);
		dialog.setCallback(new BimDialogFragmentListener()
		{

			/** {@inheritDoc} */
			public void onPositiveButton()
			{
				dialog.dismiss();
			}

			/** {@inheritDoc} */
			public void onNegativeButton()
			{
				dialog.dismiss();
			}

			/** {@inheritDoc} */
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
		setHasOptionsMenu(true);
		// Retaining the instance keeps state across configuration changes, while onAttach rebinds
		// listener to each new activity.
		setRetainInstance(true);

	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			listener = (OnRegisterActivityFragmentListener)activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnRegisterActivityFragmentListener");
		}
	}

	public void onData(Object data, Object objectDefinedBySender)
	{
		try
		{
			// Runs in every state, so a reply that arrives in any other state only turns the
			// progress bar off.
			listener.enableProgressBar(false);
			if (state == RegisterFragmentState.REGISTER_PHONE_IN_PROGRESS)
			{
				// The cast fails for other reply types; the catch below then reports the exception
				// to AnalyticsTracker and the state stays PHONE_IN_PROGRESS.
				saveUserRegisterCredentials((RegisterPhone)data);
				// The code screen body shows the number saved by registerPhoneExe; onNext accepts
				// a code only once the state below is REGISTER_PHONE.
				setScreen(REGISTER_CODE_SCREEN);

				state = RegisterFragmentState.REGISTER_PHONE;
			}
			else if (state == RegisterFragmentState.REGISTER_CODE_IN_PROGRESS)
			{
				// From REGISTER_CODE on, onNext calls onRegistration directly, so the user can
				// still go on after closing the dialog with its negative button.
				state = RegisterFragmentState.REGISTER_CODE;

				saveUserActivatedCredentials();
				PrefUtil.setIsInitiated(getActivity(), true);
				RegisterCode rc = (RegisterCode)data;

				final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(rc.getMessage(), rc.getDetailedMessage(), R.string.dialog_default_ok, 0);
				dialog.setCallback(new BimDialogFragmentListener()
				{

					/** {@inheritDoc} */
					public void onPositiveButton()
					{
						listener.onRegistration();
						dialog.dismiss();
					}

					/** {@inheritDoc} */
					public void onNegativeButton()
					{
						dialog.dismiss();
					}

					/** {@inheritDoc} */
					public void onDismiss()
					{
					}
				});

				dialog.show(this.getActivity().getSupportFragmentManager(), "");
			}

		}
		catch (Exception e)
		{
			AnalyticsTracker.getInstance().reportException(e);
		}

	}

	public void onError(SHError error)
	{
		try
		{
			listener.enableProgressBar(false);

			// clear input text view
			clearRegisterCodeView();

			final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(error.getLabel(), error.getDetailLabel(), R.string.dialog_default_ok, 0);
			dialog.setCallback(new BimDialogFragmentListener()
			{

				/** {@inheritDoc} */
				public void onPositiveButton()
				{
					dialog.dismiss();
				}

				/** {@inheritDoc} */
				public void onNegativeButton()
				{
					dialog.dismiss();
				}

				/** {@inheritDoc} */
				public void onDismiss()
				{
				}
			});

			dialog.show(this.getActivity().getSupportFragmentManager(), "");

			// Moving back one step lets onNext act again: a failed phone request returns to INIT
			// and a failed code request to REGISTER_PHONE, so the user retries the same screen.
			if (state == RegisterFragmentState.REGISTER_PHONE_IN_PROGRESS)
			{
				state = RegisterFragmentState.INIT;
			}
			else if (state == RegisterFragmentState.REGISTER_CODE_IN_PROGRESS)
			{
				state = RegisterFragmentState.REGISTER_PHONE;
			}
		}
		catch (Exception e)
		{
			AnalyticsTracker.getInstance().reportException(e);
		}

	}

	public void onCancel()
	{
	}

	protected void savePhoneNumberToPref(String phone)
	{
		PrefUtil.setRegistredPhoneNumber(getActivity(), phone);
	}
	
	protected void registerPhoneExe(String phoneNumber)
	{
		// The state is set before the async call so that onData and onError see the in-progress
		// state, and onNext ignores further taps until a reply arrives.
		state = RegisterFragmentState.REGISTER_PHONE_IN_PROGRESS;
		savePhoneNumberToPref(phoneNumber);
		// The raw keystore resource stream goes to the server call, with this fragment as the
		// reply listener.
		ServerCommunicator.getInstance().registerPhoneAsync(phoneNumber, this, this.getActivity().getResources().openRawResource(R.raw.keystore));
	}

	protected void registerCodeExe(String code)
	{
		state = RegisterFragmentState.REGISTER_CODE_IN_PROGRESS;;

		// Both values were saved by saveUserRegisterCredentials from the phone step's reply.
		String appId = PrefUtil.getApplicationAppidPref(getActivity());
		String guid = PrefUtil.getApplicationGuidPref(getActivity());

		ServerCommunicator.getInstance().registerActivationCodeAsync(appId, guid, code, this, this.getActivity().getResources().openRawResource(R.raw.keystore));
	}

	protected void setScreen(int id)
	{
		switch (id)
		{
			case INIT_SCREEN: // phone number view

				titleTxt.setText(R.string.register_screen_1_title);
				contentTxt.setText(R.string.register_screen_1_body);
				userInput.setVisibility(View.VISIBLE);
				// The input is prefilled with the last saved phone number; the code screen clears
				// it instead.
				String s = getRegistredPhoneNumber();
				userInput.setText(s);
				userInput.requestFocus();
				break;

			case REGISTER_CODE_SCREEN:
				String newTitle = getString(R.string.register_screen_actionbar_activate_title_str);
				listener.getBimActionBar().setTitle(newTitle);

				titleTxt.setText(R.string.register_screen_2_title);
				String body = getString(R.string.register_screen_2_body);
				// s is declared in the INIT case but shares the switch block's scope, so it is
				// assigned here without a new declaration.
				s = getRegistredPhoneNumber();
				body = body + " " + s;
				contentTxt.setText(body);
				userInput.setText("");
				userInput.requestFocus();
				break;

			default:
				break;
		}

		// pop up keyboard
		showSoftKeyboard();

		// Runs for every id, unknown ones included, after the keyboard is shown.
		listener.onRegisterPhoneNumberScreenShown(id);
	}

	/**
	 * open soft keyboard if not opened yet.
	 */
	protected void showSoftKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
		{
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	protected void saveUserRegisterCredentials(RegisterPhone rp)
	{
		PrefUtil.setApplicationGuidPref(getActivity(), rp.getAppGuid());
		PrefUtil.setApplicationAppidPref(getActivity(), rp.getAppId());
	}

	protected void saveUserActivatedCredentials()
	{
		PrefUtil.setIsApplicationRegistredAndConfirmedPref( getActivity(), true);
	}

	protected String getRegistredPhoneNumber()
	{
		return PrefUtil.getRegistredPhoneNumber(getActivity());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.ic_register_next)
		{
			onNext();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Empty hook that onError calls before showing its dialog; a subclass can override it to reset
	 * its input.
	 */
	protected void clearRegisterCodeView()
	{

	}

	/**
	 * Synchronized and driven by state, it serves both the Done key and the next menu item.
	 */
	protected synchronized void onNext()
	{
		switch (state)
		{
			case INIT: // click "next" button in 1st screen

				// step 1: vefify input
				if (userInput.getText().toString().length() == 0)
				{

					showDialog(R.string.register_screen_dialog_phone_empty_title_str, R.string.register_screen_dialog_phone_empty_boody_str);
					return;
				}

				// step 2: show progress bar
				listener.enableProgressBar(true);

				// step 3: send register phone number
				registerPhoneExe(userInput.getText().toString());
				break;
			case REGISTER_PHONE:

				// The code must be exactly 4 characters: "123" or "12345" opens the error dialog,
				// while "1234" is sent.
				if (userInput.getText().toString().length() != 4)
				{
					showDialog(R.string.register_screen_dialog_code_error_title_str, R.string.register_screen_dialog_code_error_boody_str);
					return;
				}
				listener.enableProgressBar(true);

				registerCodeExe(userInput.getText().toString());
				break;
			case REGISTER_CODE:
				listener.onRegistration();
				break;
			// While a request is pending, further taps do nothing, so no duplicate request is
			// sent.
			case REGISTER_CODE_IN_PROGRESS:
				break;
			case REGISTER_PHONE_IN_PROGRESS:
				break;
			default:
				break;
		}
	}

	public void onPause()
	{
		hideSoftKeyboard();
		super.onPause();
	}

	protected void hideSoftKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
		{
			View focus = getActivity().getCurrentFocus();
			if (focus != null)
			{
				// Uses the token of the currently focused view; with no focused view nothing is
				// hidden.
				imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
			}
		}
	}

	public void onDestroy()
	{
		// Writes an empty string to the new-phone-number preference each time the fragment is
		// destroyed.
		PrefUtil.setNewRegistredPhoneNumber(getActivity(),"");
		super.onDestroy();
	}
}
