/*
 * Shows a single error dialog on behalf of any caller and lives only as long as that dialog does.
 * onCreate checks the intent action and hands the intent to handleDialogIntent. That method reads
 * the title and message extras, builds a BimErrorDialogFragment with one OK button, and wires its
 * callback so that OK or dismissal finishes the activity. An intent with another action or no
 * action, or with an empty title or message, shows nothing.
 */
package se.cytatia.bim;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;

/**
 * Global handler for error dialogs.
 * 
 * A {@link BimErrorDialogFragment} will be shown.
 * 
 * The started intent should contain a title and a message for the dialog:
 * "setAction(ACTION_SHOW_DIALOG)" and "EXTRA_DIALOG_TITLE"
 * and "EXTRA_DIALOG_MESSAGE" respectively.
 * 
 * When clicking ok or dismissing the dialog it will finish itself.
 * 
 */
public class BimGlobalDialogActivity extends LocalizableSherlockFragmentActivity {

	private static final boolean DEBUG = true;
    private static final String TAG = "BimGlobalDialogActivity";
        
    /**
     * Callers set this as the intent action; onCreate compares it with equals, so any other action
     * is ignored.
     */
    public static final String ACTION_SHOW_DIALOG = "se.cytatia.bim.BimGlobalDialogActivity.ACTION_SHOW_DIALOG";
    public static final String EXTRA_DIALOG_TITLE = "title";
    public static final String EXTRA_DIALOG_MESSAGE = "message";
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(DEBUG) {
            Log.d(TAG, "BimGlobalDialogActivity onCreate - intent: "+ getIntent());
        }
        
        Intent intent = getIntent();
        
        // The null check comes first because getAction returns null for an intent started without
        // an action.
        if(intent.getAction() != null && intent.getAction().equals(ACTION_SHOW_DIALOG)) {
            handleDialogIntent(intent);
        }
    }
    
    private void handleDialogIntent(Intent intent) {
        final String title = intent.getStringExtra(EXTRA_DIALOG_TITLE);
        final String message = intent.getStringExtra(EXTRA_DIALOG_MESSAGE);
        
        // Both extras must be non-null and non-empty; otherwise only an info log is written and no
        // dialog appears.
        if( !TextUtils.isEmpty(title) && !TextUtils.isEmpty(message) ) {
            final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance( title,
                    message,
                    R.string.dialog_default_ok,
                    0);
            
            dialog.setCallback(new BimDialogFragmentListener() {
                @Override
                public void onPositiveButton() {
                    dialog.dismiss();
                    finish();
                }
                @Override
                public void onNegativeButton() {}
                @Override
                public void onDismiss() {
                    finish();
                }
            });
                        
            // FragmentManager throws IllegalStateException when asked to show a dialog after the
            // activity state has been saved. It is caught so the activity does not crash, and it
            // is only logged when DEBUG is set.
            try {        
                dialog.show(getSupportFragmentManager(), "Global dialog ");                
            } catch (IllegalStateException e) {
                if(DEBUG) {
                    Log.d(TAG, "Can't show global dialog - IllegalStateException");
                    e.printStackTrace();
                }
            }
        } else {
            Log.i(TAG, "Empty or null parameters in dialog - title: \"" + title + "\" message: \"" + message);
        }
    }
 }
