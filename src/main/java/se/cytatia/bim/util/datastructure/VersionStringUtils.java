package se.cytatia.bim.util.datastructure;

public class VersionStringUtils {

    private VersionStringUtils() {
    }

    /**
     * Compares dotted version strings part by part as numbers; a missing part counts as 0.
     *
     * @return -1 if a is older than b, 0 if equal, 1 if newer
     */
    public static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
            int vb = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }
}
