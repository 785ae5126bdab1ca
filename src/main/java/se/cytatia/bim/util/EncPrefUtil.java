package se.cytatia.bim.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Settings kept AES-encrypted in the default shared preferences, under the key that a string
 * resource names. The key is derived from the package name and the device's Android id; each
 * value is stored as Base64 of a random IV followed by the cipher text.
 */
public class EncPrefUtil {

    private static final String CIPHER = "AES/CBC/PKCS5Padding";

    private EncPrefUtil() {
    }

    private static SecretKeySpec key(Context ctx) throws Exception {
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((ctx.getPackageName() + androidId).getBytes("UTF-8"));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }

    public static void encryptAndSavePref(Context ctx, int keyResId, String value) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key(ctx), new IvParameterSpec(iv));
            byte[] enc = cipher.doFinal(value.getBytes("UTF-8"));
            byte[] all = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(enc, 0, all, iv.length, enc.length);
            PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                    .putString(ctx.getString(keyResId), Base64.encodeToString(all, Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
        }
    }

    /** @return the stored value, or null if none is stored or it can't be read */
    public static String getDecryptedPref(Context ctx, int keyResId) {
        String stored = PreferenceManager.getDefaultSharedPreferences(ctx).getString(ctx.getString(keyResId), null);
        if (stored == null) {
            return null;
        }
        try {
            byte[] all = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key(ctx), new IvParameterSpec(all, 0, 16));
            return new String(cipher.doFinal(all, 16, all.length - 16), "UTF-8");
        } catch (Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
            return null;
        }
    }
}
