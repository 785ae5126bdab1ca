/*
 * Lets the user enter an e-mail address and sends the receipt of one ticket transaction to it.
 * onCreate reads the transaction id from the intent and embeds a SetEmailFragment. The reused menu
 * button validates the address, disables itself and calls ServerCommunicator.sendTicketReceipt. On
 * success the result is RESULT_OK with the address, and the user is asked whether to store it in
 * preferences. On a server error an error dialog is shown, and its OK button finishes with
 * RESULT_SERVER_ERROR. Back, or confirming the empty-address dialog, finishes with
 * RESULT_CANCELED.
 */
package se.cytatia.bim;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.InputStream;

import se.cytatia.bim.fragment.SetEmailFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

public class SendReceiptActivity extends LocalizableSherlockFragmentActivity implements
        SetEmailFragment.SetEmailFragmentCallback {

    private static final boolean DEBUG = false;
    private static final String TAG = "SendReceiptActivity";

    /**
     * Result extra carrying the address the receipt was sent to; it is set on both RESULT_OK and
     * RESULT_SERVER_ERROR.
     */
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_TRANSACTION_ID = "transaction_id";

    /**
     * The value -5 differs from the platform's RESULT_OK (-1) and RESULT_CANCELED (0), so the
     * caller can tell a failed send apart from both.
     */
    public static final int RESULT_SERVER_ERROR = -5;

    private String mTransactionId;
    private SetEmailFragment mSetEmailFragment;
    private View mProgressBar;
    private MenuItem mMenuItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_email_activity);

        getTransactionId();

        getSupportActionBar().setTitle(R.string.send_receipt_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        mSetEmailFragment = new SetEmailFragment();
        Bundle bundle = new Bundle();
        // These argument keys tell SetEmailFragment to hide its remove-email button, which is why
        // removeEmail has nothing to do, and to replace its description with the receipt wording.
        bundle.putBoolean("argument_hide_remove_email_button", true);
        bundle.putInt("argument_description_string_resource",
                R.string.send_receipt_email_description);

        mSetEmailFragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mSetEmailFragment)
                .commit();

        mProgressBar = findViewById(R.id.send_receipt_progress_bar_layout);
    }

    @Override
    public void removeEmail() {
    // Not used
    }

    /**
     * INVISIBLE rather than GONE keeps the progress layout's space; the null check covers a layout
     * without that view.
     */
    private void setProgressBarState(boolean visible) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void getTransactionId() {
        final Intent intent = getIntent();
        if (intent != null) {
            // mTransactionId stays null when there is no intent or no such extra, and is then
            // passed as-is to the server call.
            mTransactionId = intent.getStringExtra(EXTRA_TRANSACTION_ID);
        }
    }

    /**
     * Reuses register_menu for the accept button
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first keeps repeated preparations from inflating the item twice. mMenuItem is
        // replaced each time, and onOptionsItemSelected relies on this when it compares items by
        // identity.
        menu.clear();
        getSupportMenuInflater().inflate(R.menu.register_menu, menu);
        mMenuItem = menu.findItem(R.id.ic_register_next);
        mMenuItem.setTitle(R.string.send_receipt_accept_text);
        mMenuItem.setEnabled(!mMenuItem.getTitle().equals(""));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == mMenuItem) {
            // Emptiness is checked on the trimmed text, so an address of only spaces counts as
            // empty, but the untrimmed text is what gets sent.
            if (TextUtils.isEmpty(mSetEmailFragment.getEnteredEmail().trim())) {
                showEmptyEmailDialog();
            } else if (mSetEmailFragment.validate()) {
                mSetEmailFragment.hideSoftInput();

                final String appId = PrefUtil.getApplicationAppidPref(this);
                final String deviceId = PrefUtil.getApplicationGuidPref(this);
                final String email = mSetEmailFragment.getEnteredEmail();

                // The raw keystore resource stream is handed to the server call together with the
                // request data.
                final InputStream keyStore = getResources().openRawResource(R.raw.keystore);

                setProgressBarState(true);
                // The button is disabled while the request runs so a second tap cannot send the
                // receipt again. Only onError enables it again, so after a success it stays off
                // until the activity finishes.
                mMenuItem.setEnabled(false);

                ServerCommunicator.getInstance().sendTicketReceipt(
                        appId, deviceId, mTransactionId, email,
                        new OnHttpModelControlListener() {

                            @Override
                            public void onData(Object data, Object sender) {
                                setProgressBarState(false);

                                Intent resultData = new Intent();
                                resultData.putExtra(EXTRA_EMAIL, mSetEmailFragment.getEnteredEmail());
                                // The result is set before the save question, so the caller gets
                                // RESULT_OK with the address whichever answer is given.
                                setResult(RESULT_OK, resultData);
                                showSaveEmailQuestion();
                            }

                            @Override
                            public void onError(SHError error) {
                                setProgressBarState(false);
                                mMenuItem.setEnabled(true);

                                BimErrorDialogFragment fragment = BimErrorDialogFragment.newInstance(
                                        error.getLabel(), error.getDetailLabel(),
                                        R.string.dialog_default_ok, 0);

                                fragment.setCallback(new BimDialogFragmentListener() {

                                    @Override
                                    public void onPositiveButton() {
                                        // Only OK finishes with RESULT_SERVER_ERROR and the
                                        // address that failed. Dismissing the dialog keeps the
                                        // screen open so the send can be retried.
                                        setResult(RESULT_SERVER_ERROR, new Intent().putExtra(EXTRA_EMAIL,
                                                mSetEmailFragment.getEnteredEmail()));
                                        finish();
                                    }

                                    @Override
                                    public void onNegativeButton() {}

                                    @Override
                                    public void onDismiss() {}
                                });

                                fragment.show(getSupportFragmentManager(), "server error");
                            }

                            @Override
                            public void onCancel() {}

                        },
                        keyStore);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showEmptyEmailDialog() {
        final BimDialogFragment fragment = BimDialogFragment.newInstance(
                R.string.send_receipt_empty_email_title, R.string.send_receipt_empty_email_body,
                android.R.string.yes, android.R.string.no);
        fragment.setCallback(new BimDialogFragmentListener() {
            @Override
            public void onPositiveButton() {
                // Confirming closes the screen with RESULT_CANCELED; No or dismissal leaves it
                // open so an address can still be entered.
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onNegativeButton() {}

            @Override
            public void onDismiss() {}
        });

        fragment.show(getSupportFragmentManager(), "save email");
    }

    private void showSaveEmailQuestion() {
        final BimDialogFragment fragment = BimDialogFragment.newInstance(
                R.string.send_receipt_save_email_title, R.string.send_receipt_save_email_body,
                android.R.string.yes, android.R.string.no);
        fragment.setCallback(new BimDialogFragmentListener() {
            @Override
            public void onPositiveButton() {
                // Yes stores the entered address and reports the save to analytics before
                // finishing. No finishes without storing, and dismissal leaves the activity open.
                PrefUtil.setEmailPref(SendReceiptActivity.this, mSetEmailFragment.getEnteredEmail());

                AnalyticsTracker.getInstance().reportEvent(
                        "Stored data",
                        "Saved",
                        "E-mail");

                finish();
            }

            @Override
            public void onNegativeButton() {
                finish();
            }

            @Override
            public void onDismiss() {}
        });

        fragment.show(getSupportFragmentManager(), "save email");
    }

    @Override
    public void onBackPressed() {
        // This overwrites any result set earlier, so leaving with Back reports RESULT_CANCELED
        // even after a successful send.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
