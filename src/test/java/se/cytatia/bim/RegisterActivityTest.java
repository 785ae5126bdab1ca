/*
 * Drives the ticket part's registration under Robolectric against a local TicketServer. It covers
 * the welcome and agreement pages, number entry, the code the server logs, the welcome dialog and
 * the step to TicketArchiveActivity. setUp resets the static singletons, starts the server and
 * clears the shared EVENTS and EXCEPTIONS lists, which one AnalyticsTracker listener fills for
 * every test. The helpers wait on the main looper for screens and dialogs, type into the shared
 * input field and press the action bar's next item, so each test reads as the user's steps. Later
 * tests cover cancelling, wrong input, a new number from PrefsActivity, rebuilt screens and
 * language.
 */
package se.cytatia.bim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import se.cytatia.bim.bimguide.GuidePagerActivity;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.preferences.PrefsActivity;
import se.cytatia.bim.preferences.SetEmailActivity;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;
import se.mitara.android.reseplaneraren.MainActivity;
import standin.TicketServer;

/**
 * Entering the ticket part from the dashboard's tickets entry, the agreement, registration with
 * the code that the ticket server's stand-in sent, and a new number from the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /**
     * The start action given to RegisterActivity. After registration, the tests expect
     * TicketArchiveActivity to be started.
     */
    private static final String ARCHIVE_START = "se.cytatia.bim.ticketarchive.START";
    /**
     * Static because the one AnalyticsTracker listener outlives each test instance. Each entry
     * reads "category / action / label".
     */
    private static final List<String> EVENTS = new ArrayList<>();
    private static final List<Exception> EXCEPTIONS = new ArrayList<>();
    /**
     * Set on the first setUp, so later tests do not add a second listener to the tracker.
     */
    private static boolean sListening;

    private final Context ctx = RuntimeEnvironment.getApplication();
    private TicketServer server;

    @Before
    public void setUp() throws Exception {
        // Must come before anything reaches a singleton, so that no database or handler is left
        // over from the previous test.
        BimSingletons.reset();
        server = TicketServer.start();
        // Cleared for each test while the listener stays, so each test sees only its own events
        // and exceptions.
        EVENTS.clear();
        EXCEPTIONS.clear();
        if (!sListening) {
            sListening = true;
            AnalyticsTracker.getInstance().addListener(new AnalyticsTracker.AnalyticsListener() {
                @Override
                public void onEvent(String category, String action, String label, Long value) {
                    EVENTS.add(category + " / " + action + " / " + label);
                }

                @Override
                public void onException(Exception e) {
                    EXCEPTIONS.add(e);
                }
            });
        }
    }

    /** As MainActivity.tickets starts it. */
    private ActivityController<RegisterActivity> enterTickets() {
        // The "sv" lang extra is what the first test then finds in the language preference.
        Intent intent = new Intent(ctx, RegisterActivity.class).setAction(ARCHIVE_START).putExtra("lang", "sv");
        return Robolectric.buildActivity(RegisterActivity.class, intent).setup();
    }

    private static void waitFor(String what, BooleanSupplier done) {
        // Polls every 20 ms for up to 15 seconds and runs the main looper's pending work before
        // each check. Past the deadline it fails with the name of what it was waiting for.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The action bar's next/accept item, as the user sees it. */
    private static View nextItem(Activity activity) {
        // Idling first lets pending main-thread work update the action bar, so the item's enabled
        // state is current.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getWindow().getDecorView().findViewById(R.id.ic_register_next);
    }

    private static AlertDialog dialogTitled(String title) {
        // Waits until the newest dialog is showing and has this title, because an older dialog may
        // still be the latest one.
        waitFor("dialog " + title, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Welcome, then the agreement page from the server, accepted through the action bar. */
    private void acceptAgreement(Activity activity) {
        waitFor("welcome", () -> activity.findViewById(R.id.register_init_fragment_title) != null);
        assertEquals(ctx.getString(R.string.register_init_screen_1_title), text(activity, R.id.register_init_fragment_title));
        // The already-received button leads on to the agreement page, which the next wait expects.
        activity.findViewById(R.id.register_init_fragment_already_received_send_ok_button).performClick();

        waitFor("agreement page", () -> activity.findViewById(R.id.user_agreement_webview) != null
                && shadowOf((WebView) activity.findViewById(R.id.user_agreement_webview)).getLastLoadDataWithBaseURL() != null);
        WebView web = activity.findViewById(R.id.user_agreement_webview);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Användarvillkor"));
        // Accept stays disabled until the page reports that it has finished.
        assertFalse("accept waits for the page", nextItem(activity).isEnabled());
        // The finish is reported to the activity's own WebViewClient by hand, which is what
        // enables accept.
        shadowOf(web).getWebViewClient().onPageFinished(web, "/");
        View accept = nextItem(activity);
        assertTrue(accept.isEnabled());
        accept.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void enterNumber(Activity activity, String number) {
        waitFor("number screen", () -> activity.findViewById(R.id.register_fragment_number_input) != null);
        ((EditText) activity.findViewById(R.id.register_fragment_number_input)).setText(number);
        nextItem(activity).performClick();
    }

    /**
     * The code screen reuses the number input field, so the code is typed into the same view.
     */
    private void enterCode(Activity activity, String code) {
        ((EditText) activity.findViewById(R.id.register_fragment_number_input)).setText(code);
        nextItem(activity).performClick();
    }

    private void waitForCodeScreen(Activity activity, String number) {
        // The code screen is recognized by its title, and its main text must end with the number
        // the code was sent to.
        waitFor("code screen", () -> text(activity, R.id.register_title).equals(ctx.getString(R.string.register_screen_2_title)));
        assertTrue(text(activity, R.id.register_main_content).endsWith(number));
    }

    @Test
    public void newUserAcceptsAgreementRegistersWithTheSentCodeAndReachesTheArchive() {
        ActivityController<RegisterActivity> controller = enterTickets();
        RegisterActivity activity = controller.get();
        // The lang extra from enterTickets has been saved as the app language.
        assertEquals("sv", PrefUtil.getApplicationLangPref(ctx));
        acceptAgreement(activity);
        assertTrue(PrefUtil.isUserUserAgreementAcepted(ctx));

        enterNumber(activity, "0701234567");
        waitForCodeScreen(activity, "0701234567");
        // The code the server logged for this number, as the user would read it from the SMS.
        enterCode(activity, server.lastLoggedCode());

        ok(dialogTitled("Välkommen"));
        // Confirming the welcome dialog starts the archive with its own action and finishes
        // registration.
        Intent archive = shadowOf(activity).getNextStartedActivity();
        assertEquals(TicketArchiveActivity.class.getName(), archive.getComponent().getClassName());
        assertEquals("se.cytatia.intent.action.ticketarchive", archive.getAction());
        assertTrue(activity.isFinishing());
        assertTrue(PrefUtil.getIsApplicationRegistredAndConfirmedPref(ctx));
        assertEquals("0701234567", PrefUtil.getRegistredPhoneNumber(ctx));

        controller.destroy();
        assertTrue(EVENTS.contains("Behaviour / Entered BIM / Archive"));
        assertTrue(EVENTS.contains("Registration / Registered / Archive"));
        // A first registration must not report a library update.
        assertFalse("a first start is no update", EVENTS.contains("Updates / Library updated / 5.4.0"));
        // The list of exceptions is the failure message, so a failure shows what was reported.
        assertTrue(EXCEPTIONS.toString(), EXCEPTIONS.isEmpty());
    }

    @Test
    public void ownChecksAndTheServerRefuseBadInputAndCancellingTellsTheStepReached() {
        ActivityController<RegisterActivity> left = enterTickets();
        RegisterActivity b = left.get();
        // Going back from the agreement page cancels registration, and the event's label names the
        // step reached.
        b.findViewById(R.id.register_init_fragment_already_received_send_ok_button).performClick();
        waitFor("agreement", () -> b.findViewById(R.id.user_agreement_webview) != null);
        b.onBackPressed();
        waitFor("finish", b::isFinishing);
        left.pause().stop().destroy();
        assertTrue(EVENTS.toString(), EVENTS.contains("Registration / Cancelled - Archive / Agreement"));

        ActivityController<RegisterActivity> controller = enterTickets();
        RegisterActivity activity = controller.get();
        acceptAgreement(activity);
        // An empty number is refused with the empty-number dialog from the app's resources.
        enterNumber(activity, "");
        ok(dialogTitled(ctx.getString(R.string.register_screen_dialog_phone_empty_title_str)));
        enterNumber(activity, "12");
        ok(dialogTitled("Felaktigt telefonnummer"));

        enterNumber(activity, "0709876543");
        waitForCodeScreen(activity, "0709876543");
        String sent = server.lastLoggedCode();
        // A three-digit code is refused with the app's code-error title.
        enterCode(activity, "123");
        ok(dialogTitled(ctx.getString(R.string.register_screen_dialog_code_error_title_str)));
        // A four-digit code that differs from the sent one: "1111" if the server sent "0000",
        // otherwise "0000". The server refuses it with its own title and text.
        enterCode(activity, sent.equals("0000") ? "1111" : "0000");
        AlertDialog refused = dialogTitled("Fel kod");
        assertEquals("Koden stämmer inte. Kontrollera SMS:et och försök igen.", shadowOf(refused).getMessage().toString());
        ok(refused);
        assertFalse(PrefUtil.getIsApplicationRegistredAndConfirmedPref(ctx));
        // Neither refusal starts another screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        controller.pause().stop().destroy();
        // Closing on the code screen reports the cancel with the activation-code step.
        assertTrue(EVENTS.contains("Registration / Cancelled - Archive / Activation code"));
    }

    @Test
    public void settingsShowTheNumberAndANewNumberIsRegistered() {
        ActivityController<RegisterActivity> first = enterTickets();
        RegisterActivity activity = first.get();
        acceptAgreement(activity);
        enterNumber(activity, "0701112233");
        waitForCodeScreen(activity, "0701112233");
        enterCode(activity, server.lastLoggedCode());
        ok(dialogTitled("Välkommen"));
        first.destroy();
        PrefUtil.setEmailPref(ctx, "resenar@example.se");

        ActivityController<PrefsActivity> prefs = Robolectric.buildActivity(PrefsActivity.class).setup();
        PrefsActivity p = prefs.get();
        // The new-number preference shows the registered number as its summary, and the e-mail
        // preference shows the stored address.
        assertEquals("0701112233", p.findPreference(ctx.getString(R.string.pref_key_register_new_phone_key)).getSummary());
        assertEquals("resenar@example.se", p.findPreference(ctx.getString(R.string.pref_key_change_email_key)).getSummary());

        // The click starts RegisterActivity with REGISTER_NEW_PHONENUMBER_ACTION and finishes the
        // settings screen.
        p.onPreferenceClick(p.findPreference(ctx.getString(R.string.pref_key_register_new_phone_key)));
        Intent newNumber = shadowOf(p).getNextStartedActivity();
        assertEquals(RegisterActivity.REGISTER_NEW_PHONENUMBER_ACTION, newNumber.getAction());
        assertTrue(p.isFinishing());

        // Built from the captured intent, so the flow goes straight to the number screen without
        // welcome or agreement.
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class, newNumber).setup();
        RegisterActivity registration = controller.get();
        enterNumber(registration, "0704445566");
        waitForCodeScreen(registration, "0704445566");
        // The old number stays registered until the new code is confirmed.
        assertEquals("0701112233", PrefUtil.getRegistredPhoneNumber(ctx));
        enterCode(registration, server.lastLoggedCode());
        ok(dialogTitled("Välkommen"));
        // In this flow the activity also sets RESULT_OK for its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
        assertEquals(TicketArchiveActivity.class.getName(), shadowOf(registration).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0704445566", PrefUtil.getRegistredPhoneNumber(ctx));
        assertTrue(EVENTS.contains("Registration / Re-registered / null"));

        // A fresh settings screen reads the new number.
        PrefsActivity shown = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        assertEquals("0704445566", shown.findPreference(ctx.getString(R.string.pref_key_register_new_phone_key)).getSummary());
        assertTrue(EXCEPTIONS.toString(), EXCEPTIONS.isEmpty());
    }

    /** The phone is turned on the code screen, and again while the code that the user sent is checked. */
    @Test
    public void theSentCodeRegistersThePhoneWhenTheScreenTurnsWhileItIsChecked() {
        ActivityController<RegisterActivity> controller = enterTickets();
        acceptAgreement(controller.get());
        enterNumber(controller.get(), "0701234567");
        waitForCodeScreen(controller.get(), "0701234567");
        // recreate destroys and rebuilds the activity as a rotation does, and the code screen must
        // come back for the same number.
        controller.recreate();
        waitForCodeScreen(controller.get(), "0701234567");
        enterCode(controller.get(), server.lastLoggedCode());
        // Rebuilt again while the code is being checked, so the answer must still reach the new
        // activity.
        controller.recreate();

        ok(dialogTitled("Välkommen"));
        assertTrue(PrefUtil.getIsApplicationRegistredAndConfirmedPref(ctx));
        assertEquals(TicketArchiveActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // No Cancelled event of any step may come from the rebuilds.
        assertFalse("a turn is no cancel", EVENTS.toString().contains("Cancelled"));
    }

    /** The settings' e-mail screen is turned, then the user types a new address and accepts it. */
    @Test
    public void anEmailTypedAfterTheScreenTurnsIsStored() {
        PrefUtil.setEmailPref(ctx, "resenar@example.se");
        ActivityController<SetEmailActivity> controller = Robolectric.buildActivity(SetEmailActivity.class).setup();
        // Rebuilt before typing, so the new instance must have a working input and accept item of
        // its own.
        controller.recreate();
        SetEmailActivity setEmail = controller.get();
        ((EditText) setEmail.findViewById(R.id.set_email_input)).setText("ny@example.se");
        nextItem(setEmail).performClick();
        assertEquals("ny@example.se", PrefUtil.getEmailPref(ctx));
        assertTrue(setEmail.isFinishing());
    }

    @Test
    public void aStartWithoutLanguageOrJourneyKeyKeepsTheSavedOnes() {
        PrefUtil.setApplicationLangPref(ctx, "en");
        PrefUtil.setJtkToPref(ctx, "80000-81000");
        // As the purchase starts it for a new number: only disable_redirect.
        Intent intent = new Intent(ctx, RegisterActivity.class).setAction(RegisterActivity.REGISTER_NEW_PHONENUMBER_ACTION)
                .putExtra(RegisterActivity.EXTRA_DISABLE_REDIRECT, true);
        // Only the action and disable_redirect are given, with no lang or journey-key extra.
        Robolectric.buildActivity(RegisterActivity.class, intent).setup();
        assertEquals("en", PrefUtil.getApplicationLangPref(ctx));
        assertEquals("80000-81000", PrefUtil.getJtkToPref(ctx));
        // Localizer's current language also stays the saved one.
        assertEquals("en", se.cytatia.bim.language.Localizer.getLanguage());
    }

    @Test
    public void theDashboardsTicketsEntryShowsTheTicketPartAndItsGuideInThePhonesLanguage() {
        String[][] shown = {{"en", "Mobile tickets", "Adult"}, {"sv", "Mobilbiljetter", "Vuxen"}};
        for (String[] phone : shown) {
            // Both the resource qualifiers and the default Locale are switched, so resources and
            // Locale-based code see the same language.
            RuntimeEnvironment.setQualifiers(phone[0]);
            Locale.setDefault(new Locale(phone[0]));
            MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The guide's title must equal the welcome title checked below for the same language.
            assertEquals(phone[1], Robolectric.buildActivity(GuidePagerActivity.class).setup().get().getTitle().toString());
            // Cleared so that the next started activity is the one from the tickets click.
            shadowOf(dashboard).clearNextStartedActivities();
            dashboard.findViewById(R.id.main_tickets_text).performClick();
            RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class,
                    shadowOf(dashboard).getNextStartedActivity()).setup().get();
            waitFor("welcome", () -> activity.findViewById(R.id.register_init_fragment_title) != null);
            assertEquals(phone[1], text(activity, R.id.register_init_fragment_title));
            // The type name "Vuxen" is translated into the phone's language.
            assertEquals(phone[2], Localizer.translateTicketTypeName("Vuxen"));
        }
    }

}
