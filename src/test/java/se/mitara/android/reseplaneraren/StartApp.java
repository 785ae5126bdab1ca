/*
 * Launches the app the way the device's launcher would and saves what the dashboard shows. It
 * starts TravelServer and TicketServer, then reads the launcher activity from the package
 * manager's launch intent and builds it visible. It waits until the splash starts its next
 * activity, and builds that activity as MainActivity. It then draws the dashboard's decor view
 * into a PNG and writes the visible texts to a UTF-8 text file. The files go to the folder named
 * by the start.out system property, or to target/start when it is unset.
 */
package se.mitara.android.reseplaneraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.BindException;

import standin.TicketServer;
import standin.TravelServer;

/**
 * The README's start command (not part of the test suite): starts the servers' stand-ins, starts
 * the app's launcher activity as the host does, waits for the dashboard and saves what the screen
 * shows: a picture (dashboard.png) and the visible texts (dashboard.txt), in target/start or in
 * the folder that the property start.out names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Both starts share one try, so if TravelServer.start throws a BindException,
        // TicketServer.start is skipped; the exception is reported, not rethrown, and the run goes
        // on against whatever already listens on that port.
        try {
            TravelServer.start();
            TicketServer.start();
        } catch (BindException e) {
            System.out.println("a server's port is taken: the stand-in that holds it answers instead");
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class comes from the launch intent, not from a fixed name, so the run starts
        // whichever activity the manifest declares for launch; the cast is unchecked, and a class
        // that is not an Activity fails only when it is built.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        // The splash waits a second off the main thread, then opens the dashboard.
        long end = System.currentTimeMillis() + 10000;
        // The loop peeks so the intent stays queued for getNextStartedActivity below. Idling the
        // main looper lets the splash's posted callback run, and the loop fails after ten seconds.
        while (shadowOf(splash).peekNextStartedActivity() == null) {
            if (System.currentTimeMillis() > end) {
                fail("the splash did not open the dashboard");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity dashboard = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        File out = new File(System.getProperty("start.out", "target/start"));
        out.mkdirs();
        // The decor view covers the whole window, not only the content. It must already be laid
        // out, which is why both activities were built with visible(). A zero width or height
        // makes createBitmap throw.
        View screen = dashboard.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream png = new FileOutputStream(new File(out, "dashboard.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter texts = new PrintWriter(new File(out, "dashboard.txt"), "UTF-8")) {
            texts.println("title: " + dashboard.getTitle());
            visibleTexts(screen, texts);
        }
        System.out.println("dashboard saved in " + out.getAbsolutePath());
    }

    /**
     * Walks the tree depth first and prints each non-empty TextView text in tree order, so buttons
     * and other TextView subclasses are printed too. A view that is not VISIBLE is skipped
     * together with all its children, even a child that is itself visible.
     */
    private static void visibleTexts(View view, PrintWriter texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleTexts(group.getChildAt(i), texts);
            }
        }
    }
}
