package stubs.web;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the site's credential server: the warrants it has issued (kept in memory).
 * The chat stand-in accepts a login only with a warrant issued here.
 */
public final class Warrants {

    private record Grant(int ugid, String nick) {
    }

    private static final Map<String, Grant> ISSUED = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private Warrants() {
    }

    /** Issues a fresh random warrant (32 hex digits) for this ugid and nick. */
    public static String issue(int ugid, String nick) {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        String warrant = HexFormat.of().formatHex(b);
        ISSUED.put(warrant, new Grant(ugid, nick));
        return warrant;
    }

    /** How many different nicks hold a warrant. */
    static int holders() {
        return (int) ISSUED.values().stream().map(Grant::nick).distinct().count();
    }

    /** The ugid the warrant was issued to, or null if it was never issued. */
    public static Integer ugidOf(String warrant) {
        Grant g = warrant == null ? null : ISSUED.get(warrant);
        return g == null ? null : g.ugid();
    }

    /** The nick the warrant was issued to, or null if it was never issued. */
    public static String nickOf(String warrant) {
        Grant g = warrant == null ? null : ISSUED.get(warrant);
        return g == null ? null : g.nick();
    }
}
