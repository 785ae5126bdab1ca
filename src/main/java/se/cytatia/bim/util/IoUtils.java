package se.cytatia.bim.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IoUtils {

    private IoUtils() {
    }

    /** Reads the whole stream as UTF-8 text; a read error gives an empty string. */
    public static String convertStreamToString(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        try {
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            AnalyticsTracker.getInstance().reportException(e);
            return "";
        }
    }
}
