package se.cytatia.bim;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import se.cytatia.bim.util.PrefUtil;
import standin.TicketServer;

/** What the ticket screen tests share: a phone registered at the ticket server's stand-in. */
public final class RegisteredPhone {

    private RegisteredPhone() {
    }

    /** Sends one message to the stand-in and returns its answer's fields. */
    public static String[] post(String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + TicketServer.PORT
                + "/Konverter.ashx").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\u001e");
    }

    /** A registered phone whose user accepted the current agreement; confirmed at the server or not. */
    public static void register(Context ctx, boolean confirmedAtServer) throws Exception {
        String[] app = post("m=rp36&p1=0701234567");
        String ids = "&p0=" + app[1] + "&p1=" + app[2];
        if (confirmedAtServer) {
            post("m=qp87" + ids + "&p3=" + TicketServer.start().lastLoggedCode());
        }
        PrefUtil.setApplicationAppidPref(ctx, app[1]);
        PrefUtil.setApplicationGuidPref(ctx, app[2]);
        PrefUtil.setIsApplicationRegistredAndConfirmedPref(ctx, true);
        PrefUtil.setIsInitiated(ctx, true);
        PrefUtil.saveUserAgreementVersion(ctx, Integer.parseInt(post("m=ua93" + ids)[1]));
        PrefUtil.saveUserAceptedUserAgreementVersion(ctx, true);
    }
}
