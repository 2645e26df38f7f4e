/*
 * Maps numeric error codes to display text. A static array is filled once, when the class is first
 * initialized, by looking up one string resource per slot through the IResourceManager obtained
 * from ManagerProxy. The array is indexed directly by code, so slot n holds the text for code n.
 * getErrorDesp is the only lookup path: it treats -1 as a special case, indexes the array for 0
 * through 47, and logs a warning and returns null for anything else, including every BM_ server
 * and client code declared here.
 */
package com.torretor.bmcore.protocol;

import com.torretor.bmcore.R;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.res.IResourceManager;
import com.torretor.common.util.log.LogUtils;

/**
 * Holds two sets of codes. The BMO_ values double as indexes into errMsg. The BM_ values fall
 * between 1027 and 10255, so getErrorDesp translates none of them.
 */
public class ErrorCode {

    /**
     * Log tag, used only by the unknown-code warning in getErrorDesp.
     */
    private static final String TAG = "ErrorCode";

    /**
     * Each non-negative BMO_ value is also the errMsg index of its text, so a code's position in
     * the array must equal its value. 0 gets a message like any other code.
     */
    public static final int BMO_ERROR_MAXSOCKET = 0;
    /**
     * -1 has no slot in errMsg, so getErrorDesp handles it in its own branch.
     */
    public static final int BMO_ERROR_SOCKET = -1;
    public static final int BMO_ERROR_CLOSE = 1;
    public static final int BMO_ERROR_LOGOUT = 2;
    public static final int BMO_ERROR_BADDATA = 3;
    public static final int BMO_ERROR_ERROR = 4;
    public static final int BMO_ERROR_MAXCLIENT = 5;

    public static final int BMO_ERROR_WAVEIN = 6;
    public static final int BMO_ERROR_WAVEOUT = 7;
    public static final int BMO_ERROR_SHUAPING = 8;
    public static final int BMO_ERROR_WRONGVER = 9;

    public static final int BMO_ERROR_LOGINUSERID = 10;
    public static final int BMO_ERROR_LOGINAGAIN = 11;
    public static final int BMO_ERROR_NOROOM = 12;
    public static final int BMO_ERROR_KICKED = 13;

    public static final int BMO_ERROR_ENTERLEVELSMALL = 14;
    public static final int BMO_ERROR_ROOMLOCK = 15;
    public static final int BMO_ERROR_ROOMWPW = 16;
    public static final int BMO_ERROR_CONN = 17;

    public static final int BMO_ERROR_IDLOGIN = 18;
    public static final int BMO_ERROR_REGUSER = 19;
    public static final int BMO_ERROR_MODIFYUSER = 20;
    public static final int BMO_ERROR_TIMEOUT = 21;

    public static final int BMO_ERROR_OTHER = 22;
    public static final int BMO_ERROR_NOREGUSER = 23;
    public static final int BMO_ERROR_NOMODIFYUSER = 24;
    public static final int BMO_ERROR_ENTERLEVELBIG = 25;

    public static final int BMO_ERROR_WRONGVEREX = 26;
    public static final int BMO_ERROR_OVERENTERROOM = 27;
    public static final int BMO_ERROR_LOCKIP = 28;
    /**
     * No constant is declared for 29, yet errMsg still keeps a slot at that index so that 30 and
     * later entries stay aligned with their values.
     */
    public static final int BMO_ERROR_VCAPTURECREATE = 30;
    public static final int BMO_ERROR_VCODEINIT = 31;
    public static final int BMO_ERROR_MAXOPENVIDEO = 32;
    public static final int BMO_ERROR_TIMECREATE = 33;

    public static final int BMO_ERROR_NOLEVEL = 34;
    public static final int BMO_ERROR_NOUSER = 35;
    public static final int BMO_ERROR_CMPLEVEL = 36;
    public static final int BMO_ERROR_LOGINDATABASE = 37;
    public static final int BMO_ERROR_LOGINLOCKED = 38;
    public static final int BMO_ERROR_WRONGVER_EX = 39;
    public static final int BMO_ERROR_GETALLROOMS = 40;
    public static final int BMO_ERROR_NOENOUGHTDOT = 41;

    /**
     * Values 42 through 44 have no constants here but still occupy errMsg slots, which is why 45
     * lands on the CAMNOTOPEN text.
     */
    public static final int BMO_ERROR_CAMNOTOPEN = 45;

    public static final int BMO_ERROR_DISCONNECTED = 46;
    /**
     * 47 is the highest value getErrorDesp accepts. A code above it would need both a new errMsg
     * entry and a raised bound in that method.
     */
    public static final int BMO_ERROR_BADID = 47;

    /**
     * Built during class initialization. Calling getErrorDesp triggers that initialization, but
     * reading the int constants does not, because compile-time constants are inlined into callers.
     * The resource manager must therefore be reachable through ManagerProxy before the first
     * getErrorDesp call. The array has 48 entries, one for each index from 0 to 47, so inserting
     * or removing one shifts every later message onto the wrong code. Slot 42 is a literal string
     * rather than a resource lookup.
     */
    private static String[] errMsg = {
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_MAXSOCKET), // 0

            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_CLOSE),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_LOGOUT),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_BADDATA),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_ERROR),

            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_MAXCLIENT), // 5

            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_WAVEIN),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_WAVEOUT),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_SHUAPING),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_WRONGVER),

            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_LOGINUSERID), // 10
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_LOGINAGAIN),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_NOROOM),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_KICKED),

            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_ENTERLEVELSMALL),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_ROOMLOCK),

            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_ROOMWPW), // 16
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_CONN),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_IDLOGIN),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_REGUSER),

            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_MODIFYUSER),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_TIMEOUT),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_OTHER),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_NOREGUSER),

            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_NOMODIFYUSER), // 24
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_ENTERLEVELBIG),

            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_WRONGVEREX),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_OVERENTERROOM),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_LOCKIP),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_NOP2PPORT), // 29

            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_VCAPTURECREATE), // 30
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_VCODEINIT),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_MAXOPENVIDEO),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_TIMECREATE),

            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_NOLEVEL), // 34
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_NOUSER),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_CMPLEVEL),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_LOGINDATABASE),

            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_LOGINLOCKED),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_WRONGVER_EX),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_GETALLROOMS),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_NOENOUGHDOT),

            "Error 42",

            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_ROOM_ERROR), // 43
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_NOACCESS),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_CAMNOTOPEN),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_DISCONNECTED),
            ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_BADID)};

    /**
     * Base of the client-side range. None of the BM_ codes falls within -1 to 47, so getErrorDesp
     * returns null for all of them; for example, 10003 skips both branches and reaches the
     * warning.
     */
    public static final int BM_CLIENT_ERROR_BASE = 10000;
    /**
     * Server-side codes sit between 1027 and 1122 and are not offset from the client base. They
     * are listed out of numeric order, with 1122 declared before 1114.
     */
    public static final int BM_SERVER_ERROR_PASSWD = 1027;
    public static final int BM_SERVER_ERROR_VERSION = 1044;
    public static final int BM_SERVER_ERROR_NICKNAME = 1122;
    public static final int BM_SERVER_ERROR_SITEREDIRECT = 1114;
    /**
     * Client values below are declared out of numeric order, so check the whole list before
     * picking a new one. No constant here uses 10012 to 10019.
     */
    public static final int BM_CLIENT_ERROR_DEFAULTCONF_CONNECT = 10001;
    public static final int BM_CLIENT_ERROR_CHATCONF_CONNECT = 10002;
    public static final int BM_CLIENT_ERROR_WARRANT_CONNECT = 10004;
    public static final int BM_CLIENT_ERROR_LICENSE_CONNECT = 10005;
    public static final int BM_CLIENT_ERROR_SOCKET = 10003;
    public static final int BM_CLIENT_ERROR_IAP = 10008;
    public static final int BM_CLIENT_ERROR_TIMEOUT = 10007;
    public static final int BM_CLIENT_ERROR_UID = 10006;
    public static final int BM_CLIENT_ERROR_ROOMCHECK_CONNECT = 10009;
    public static final int BM_CLIENT_ERROR_DEFAULTCONF_SITENAME = 10021;
    public static final int BM_CLIENT_ERROR_USERCANCEL = 10020;
    public static final int BM_CLIENT_ERROR_DEFAULTCONF_REGURL1 = 10022;
    public static final int BM_CLIENT_ERROR_DEFAULTCONF_REGURL2 = 10023;
    public static final int BM_CLIENT_ERROR_CHATCONF_CERT = 10024;
    public static final int BM_CLIENT_ERROR_CHATCONF_MAINSITE = 10025;
    public static final int BM_CLIENT_ERROR_CHATCONF_ENCRYPTURL1 = 10026;
    public static final int BM_CLIENT_ERROR_CHATCONF_ENCRYPTURL2 = 10027;
    public static final int BM_CLIENT_ERROR_CHATCONF_ENCRYPTURL3 = 10028;
    public static final int BM_CLIENT_ERROR_CHATCONF_BANURL = 10029;
    public static final int BM_CLIENT_ERROR_CHATCONF_MSGURL1 = 10030;
    public static final int BM_CLIENT_ERROR_CHATCONF_MSGURL2 = 10031;
    public static final int BM_CLIENT_ERROR_CHATCONF_MSGURL3 = 10032;
    public static final int BM_CLIENT_ERROR_CHATCONF_SERVERTIME = 10033;

    public static final int BM_CLIENT_ERROR_WARRANT_CERT = 10034;
    public static final int BM_CLIENT_ERROR_WARRANT_INVALID = 10035;
    public static final int BM_CLIENT_ERROR_LICENSE_CERT = 10036;
    public static final int BM_CLIENT_ERROR_LICENSE_SERIAL = 10037;
    public static final int BM_CLIENT_ERROR_ROOMCHECK_INVALID = 10038;

    public static final int BM_CLIENT_ERROR_VOICEFILE_GETMIC = 10039;
    public static final int BM_CLIENT_ERROR_VOICEFILE_VPM = 10040;

    public static final int BM_CLIENT_ERROR_SITEURL = 10010;
    public static final int BM_CLIENT_ERROR_FLASHNICK = 10011;

    /**
     * Equals the base plus 255 (10000 + 255 = 10255), far above the run that ends at 10040.
     */
    public static final int BM_CLIENT_ERROR_UNKOWN = 10255;

    /**
     * Returns the resource text for a BMO_ code, or null when the code has none. For example, 5
     * passes the range check and returns errMsg[5], while 48 or 10003 skip both branches, log a
     * warning and yield null, so callers must handle a null result. The first call also
     * initializes the class, which loads errMsg.
     */
    public static String getErrorDesp(int errorCode) {

        // -1 is checked first because the range test below would reject it and it would fall
        // through to null. Its text is requested from the resource manager on every call instead
        // of being taken from the array.
        if (errorCode == -1) {
            return ManagerProxy.getManager(IResourceManager.class).getString(R.string.BMO_ERROR_TYPE_SOCKET);
        } else if ((errorCode > -1) && (errorCode <= 47)) {
            // The bound of 47 matches errMsg's last index, so this access stays within the array
            // as long as it keeps 48 entries.
            return errMsg[errorCode];
        }
        // Reached for any code below -1 or above 47.
        LogUtils.w(TAG, "Error code " + errorCode + " is unknown.");
        return null;
    }
}
