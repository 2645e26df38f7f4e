/*
 * Signs the client in to the chat service and tracks the user's location. performWarrantRequest
 * posts device and config data to a credential server on a background thread, then sends the
 * server certificate's serial number to a license server; on success the reply's warrant and nick
 * go into the LoginInfo singleton and login() connects the socket and sends a login message.
 * Replies arrive through onReceive, which records the login or closes the socket, re-requests a
 * warrant or logs out. From the first login, GPS fixes are geocoded into the names the getters
 * return. Progress and failures go out as numbered EventCenter events.
 */
package com.torretor.bmcore.manager.login;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.torretor.bmcore.connection.BMSocket;
import com.torretor.bmcore.http.HttpsUtils;
import com.torretor.bmcore.manager.BaseManager;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.ConfigManager;
import com.torretor.bmcore.manager.config.IChatConfigEvent;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.gif.IGifManager;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.manager.room.ILogoutEvent;
import com.torretor.bmcore.manager.translation.ITranslationManager;
import com.torretor.bmcore.manager.translation.TranslationManager;
import com.torretor.bmcore.model.LoginInfo;
import com.torretor.bmcore.model.room.ChatRoom;
import com.torretor.bmcore.protocol.ErrorCode;
import com.torretor.bmcore.protocol.message.in.BMInMsg;
import com.torretor.bmcore.protocol.message.in.BMInMsgLogin;
import com.torretor.bmcore.protocol.message.out.BMOutMsgLogin;
import com.torretor.common.event.EventCenter;
import com.torretor.common.util.DeviceUtils;
import com.torretor.common.util.file.FileUtils;
import com.torretor.common.util.log.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Manager used to handle login logic, including internet connection and message interaction.
 * The login process will start after warrant & license have been obtained.
 */
public class LoginManager extends BaseManager implements ILoginManager {
    private final static String TAG = LoginManager.class.getSimpleName();
    /**
     * Fragments joined by getBMKEY; each entry pairs by index with keylen, so both arrays must
     * keep the same length and order.
     */
    private static final String[] BMKEY={"KEYPART01","KEYPART02","KEYPART03","KEYPART04",
            "KEYPART05","KEYPART06","KEYPART07","KEYPART08","KEYPART09","KEYPART10","KEYPART11",
            "KEYPART12","KEYPART13","KEYPART14"};
    /**
     * Prefix length taken from each BMKEY entry; the lengths sum to 32, so the joined key is 32
     * characters as long as every fragment is at least as long as its count.
     */
    private static final int[] keylen={2,5,1,3,2,3,1,3,2,3,2,1,3,1};
    /**
     * Builds the key sent as the Key field of the warrant request by appending, in array order,
     * the first keylen[i] characters of BMKEY[i]; it is rebuilt on every call, and loadWarrant
     * also uses it to mask the key in its log line.
     */
    private static String getBMKEY(){
        StringBuffer sb=new StringBuffer();
        for(int i=0;i<BMKEY.length;i++){
            sb.append(BMKEY[i].substring(0,keylen[i]));
        }
        return sb.toString();
    }
    /**
     * Constructor-supplied context used for the location service, the geocoder, locale lookup, the
     * SSL setup and clearing shared preferences.
     */
    private Context context;
    /**
     * Raw response line of the credential server.
     */
    private String warrantResult;

    /**
     * Null until the first login() call, which is how login() knows to start GPS tracking only
     * once.
     */
    private LocationManager locationManager;
    /**
     * Latest GPS fix, or null if none is known yet; loadWarrant adds coordinates to the request
     * only when this is set.
     */
    private Location location;
    /**
     * Geocoded names stay "-" until a lookup succeeds, and keep their last values when a later
     * lookup fails; setLocation writes them from a background thread.
     */
    private String countryName = "-";
    private String adminAreaName = "-";
    private String cityName = "-";

    @Override
    protected void init( ) {
        // Adds nothing to the base initialisation; location tracking and the login itself start
        // only from login().
        super.init( );

    }

    @Override
    protected void uninit( ) {
        // Only the base teardown runs here.
        super.uninit( );
    }

    /**
     * Get android location that is the most approximate to the login user.
     * @return The location of the login user.
     */
    @Override
    public Location getLocation( ) {
        // Returns whatever setLocation last stored, which may be null before any GPS fix.
        return location;
    }

    @Override
    public String getCountryName( ) {
        return countryName;
    }

    @Override
    public String getCityName( ) {
        return cityName;
    }

    @Override
    public String getAdminAreaName( ) {
        return adminAreaName;
    }

    /**
     * Get login info of the currently login.
     * @return The login info entity.
     */
    @Override
    public LoginInfo getLoginInfo( ) {
        return LoginInfo.getInstance( );
    }

    /**
     * Perform the encryption check http request to credential server, which will result in
     * a login.
     */
    @Override
    public void performWarrantRequest( ) {
        // Event 7 is sent before the background request starts; event 8 follows a usable warrant,
        // and 9 or 18 report the failures below.
        EventCenter.notifyEvent(IChatConfigEvent.class, 7);

        // The network work runs in doInBackground, off the main thread, and its result is handled
        // in onPostExecute on the main thread, where login() is called.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return loadWarrant();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // True only when loadWarrant got a non-empty credential line and the license
                // server answered "1"; warrantResult is read only in that case.
                if ( result ) {
                    // login process.
                    String[] array = warrantResult.split(",");
                    // Field 0 of the comma-separated line is the result code; field 1 is not read.
                    // For "0,a,W,N" the code is 0, the warrant is W and the nick is N.
                    int code = Integer.parseInt(array[0]);

                    if ( code == 0 ) {
                        String warrant = "";
                        String nick = "";

                        // Warrant and nick are optional trailing fields, so each is stored only
                        // when the reply is long enough to contain it.
                        if ( array.length > 2 ) {
                            warrant = array[2];
                            getLoginInfo( ).setWarrant(warrant);
                        }

                        if ( array.length > 3 ) {
                            nick = array[3];
                            getLoginInfo( ).setNickName(nick);
                        }
                        EventCenter.notifyEvent(IChatConfigEvent.class, 8);
                        // login() sees the warrant just stored and goes on to connect and send the
                        // login message instead of requesting a warrant again.
                        login( );
                    } else if (code == 2) {
                        // Code 2 goes out as event 18 carrying the code and field 2 of the reply
                        // as its message, or an empty message if the reply has fewer fields.
                        String msg = "";
                        if ( array.length >= 3 ) {
                            msg = array[2];
                        }
                        EventCenter.notifyEvent( IChatConfigEvent.class, 18, code, msg );
                    } else {
                        // Any other code is reported as event 9, using field 2 of the reply as the
                        // message when present.
                        String msg = "Unknown credential error.";
                        if (array.length >= 3) {
                            msg = array[2];
                        }

                        EventCenter.notifyEvent(IChatConfigEvent.class, 9, code, msg);
                    }
                } else {
                    // A failed request, a certificate mismatch, a failed license check or any
                    // exception in loadWarrant all end here as event 9 with code 10004.
                    EventCenter.notifyEvent(IChatConfigEvent.class, 9,
                            10004, "Fail to connect credential server.");
                }
            }
        }.execute();
    }

    /**
     * Sends the login request with the current warrant, or requests a warrant first if none is held.
     */
    @Override
    public void login( ) {
        LogUtils.i(TAG, "Start login.");

        // Starts GPS tracking on the first login only; later calls reuse the same manager and
        // listener.
        if ( locationManager == null ) {
            initLocationManager( );
        }

        String warrant = LoginInfo.getInstance().getWarrant();
        // With no stored warrant, the warrant request runs first and calls back into login() once
        // it succeeds.
        if ( warrant != null && warrant.length() > 0 ) {
            // An already-open socket is reused; otherwise the host and port come from the chat
            // config held by the config manager.
            if ( !BMSocket.getInstance().isSocketConnected() ) {
                IConfigManager configManager = ManagerProxy.getManager(IConfigManager.class);

                String hostIP = configManager.getChatConfig().getChatHostIp();
                int hostPort = configManager.getChatConfig().getChatHostPort();

                // Connect to TorreTor server.
                BMSocket.getInstance().connect(hostIP, hostPort);
            }

            BMOutMsgLogin login = new BMOutMsgLogin( );
            // A uid above zero marks a known user and selects the chat config's user-defined value
            // for P2; otherwise the configured user icon is sent in P2.
            int uid = LoginInfo.getInstance().getUid();
            login.setP1Ugid(LoginInfo.getInstance().getUid());

            if ( uid > 0 ) {
                // P2: ExtData1, the user define value of the chat config.
                login.setP2ExtData1( ManagerProxy.getManager(IConfigManager.class).getChatConfig().getUserDefine() );
            }
            else {
                login.setP2ExtData1( ManagerProxy.getManager(IConfigManager.class).getUserIcon() );
            }

            login.setP4Password(LoginInfo.getInstance().getPassword());
            login.setP5NickName(LoginInfo.getInstance().getNickName());
            login.setP6Warrant(LoginInfo.getInstance().getWarrant());
            login.setP7ExtData2(LoginInfo.getInstance().getExtData2());

            // The reply comes back through onReceive with op 101, which calls onLogin.
            sendRequest(login);
        } else {
            performWarrantRequest();
        }
    }

    /**
     * Releases socket and login info, clears cached data and reloads all managers.
     * @param msg The message telling what happened.
     */
    @Override
    public void logout(String msg) {
        // Socket and login state are dropped before the event is sent, then shared preferences are
        // cleared and every manager is reloaded, so the next login starts from fresh managers.
        BMSocket.getInstance().closeSocket();
        LoginInfo.releaseInstance( );
        ManagerProxy.getManager(IConfigManager.class).clearCache();
        ManagerProxy.getManager(IGifManager.class).removeGifRequest( );
        EventCenter.notifyEvent(ILogoutEvent.class, 4105, msg);
        FileUtils.cleanSharedPreference(context);
        ManagerProxy.reloadAllManagers();
    }

    /**
     * Check whether current user is already logined.
     * @return Whether current user is already logined.
     */
    @Override
    public boolean isLogin( ) {
        // Reads the flag that onLogin sets to true after the server accepts the login.
        return LoginInfo.getInstance( ).isLogin( );
    }

    @Override
    public void onReceive(int op, BMInMsg msg) {
        switch (op) {
            case 101:
                onLogin((BMInMsgLogin)msg);
                break;
            case 150:
                // For op 150, P1 holds the result code; codes outside the handled ones are
                // ignored.
                switch (msg.P1.content) {
                    case 11:
                        // Code 11 closes the socket and passes the whole message to ILoginEvent
                        // listeners as event 4104, without logging out.
                        BMSocket.getInstance().closeSocket();
                        EventCenter.notifyEvent(ILoginEvent.class, 4104, msg);
                        break;
                    case 47:
                        // Re-login to initialize warrant
                        BMSocket.getInstance().closeSocket();
                        performWarrantRequest();
                        break;

                    case 0:
                    case 3:
                    case 4:
                    case 8:
                    case 10:
                    case 17:
                    case 18:
                    case 21:
                    case 22:
                    case 26:
                    case 28:
                    case 37:
                    case 38:
                    case 39:
                    case 46: {
                        TranslationManager translationManager = (TranslationManager)ManagerProxy.getManager(ITranslationManager.class);
                        // Logs out only when P2 is 0 or matches the room manager's current
                        // sequence, so an error tagged with another sequence leaves the session
                        // alone. The logout message is the error description for the code, run
                        // through the translation manager.
                        if (msg.P2.content == 0 || msg.P2.content == ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom()) {
                            logout(translationManager.translate(ErrorCode.getErrorDesp(msg.P1.content)));
                        }
                        return;
                    }
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Reads the last known GPS location and starts listening for GPS location updates.
     */
    private void initLocationManager( ) {
        // Seeds the location from the last known GPS fix, which may be null, then asks for updates
        // at most once a minute and only after at least 10 metres of movement.
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        setLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 10, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                LogUtils.i(TAG, "Location changed to: %f, %f", location.getLatitude(), location.getLongitude());
                // Each new fix is stored and geocoded; the room manager is told only while logged
                // in, since onLogin sends its own update on login.
                setLocation(location);

                if ( isLogin() ) {
                    ManagerProxy.getManager(IChatRoomManager.class).sendLocationUpdate();
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                LogUtils.d(TAG, "LocationListener::onStatusChanged");
            }

            @Override
            public void onProviderEnabled(String provider) {
                LogUtils.d(TAG, "LocationListener::onProviderEnabled");
            }

            @Override
            public void onProviderDisabled(String provider) {
                LogUtils.d(TAG, "LocationListener::onProviderEnabled");
            }
        });
    }

    /**
     * Caps a place name at 20 characters: anything longer becomes its first 17 characters plus
     * "...". A 25-character name gives 17 + 3 = 20 characters; a name of exactly 20 is returned
     * unchanged.
     */
    private String trailLocationStr(String location) {
        if ( location.length() > 20 ) {
            return location.substring(0, 17) + "...";
        }

        return location;
    }

    /**
     * Stores the fix at once so getLocation and loadWarrant see it immediately, then resolves
     * place names in the background; a null fix clears the location but keeps the old names.
     */
    private void setLocation(Location location) {
        this.location = location;

        if ( this.location == null ) {
            return;
        }

        new AsyncTask<Location, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Location... params) {
                Location location = params[0];

                Geocoder geoCoder = new Geocoder(context);
                List<Address> matches = null;
                try {
                    // Only the best match is requested; a null part of the address becomes "-" and
                    // each name is shortened by trailLocationStr.
                    matches = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if ( matches != null && matches.size() > 0 ) {
                        LoginManager.this.countryName = trailLocationStr(matches.get(0).getCountryName() != null ? matches.get(0).getCountryName() : "-");
                        LoginManager.this.adminAreaName = trailLocationStr(matches.get(0).getAdminArea( ) != null ? matches.get(0).getAdminArea( ) : "-");
                        LoginManager.this.cityName = trailLocationStr(matches.get(0).getLocality( ) != null ? matches.get(0).getLocality( ) : "-");
                        return true;
                    }
                } catch (IOException ioException) {
                    // A geocoder I/O failure is only logged; the previous names stay in place.
                    LogUtils.e(TAG, "Cannot get geo information. Exception: " + ioException.getMessage());
                }
                return false;
            }
        }.execute(location);
    }
    /**
     * Runs on the background thread of performWarrantRequest and returns true only when the
     * credential server returns a non-empty first line and the license server then answers "1" in
     * any case. The credential line is left in warrantResult, and any exception along the way is
     * logged and yields false.
     */
    private boolean loadWarrant() {

        try {
            IConfigManager configManager = ManagerProxy.getManager(IConfigManager.class);
            URL url = configManager.getChatConfig().getEncryptCheckUrl1();

            // Windows language id of the device country, US English by default.
            String lidParam = "1033";
            // Countries not in the table below keep the default id; for example "FR" gives "1036"
            // and an unlisted country gives "1033".
            Locale locale = context.getResources( ).getConfiguration().locale;

            switch (locale.getCountry()) {
                case "ZA":
                    lidParam = "1078";
                    break;
                case "AL":
                    lidParam = "1052";
                    break;
                case "DZ":
                    lidParam = "5121";
                    break;
                case "BH":
                    lidParam = "15361";
                    break;
                case "EG":
                    lidParam = "3073";
                    break;
                case "IQ":
                    lidParam = "2049";
                    break;
                case "JO":
                    lidParam = "11265";
                    break;
                case "KW":
                    lidParam = "13313";
                    break;
                case "LB":
                    lidParam = "12289";
                    break;
                case "LY":
                    lidParam = "4097";
                    break;
                case "MA":
                    lidParam = "6145";
                    break;
                case "OM":
                    lidParam = "8193";
                    break;
                case "QA":
                    lidParam = "16385";
                    break;
                case "SA":
                    lidParam = "1025";
                    break;
                case "SY":
                    lidParam = "10241";
                    break;
                case "TN":
                    lidParam = "7169";
                    break;
                case "AE":
                    lidParam = "14337";
                    break;
                case "YE":
                    lidParam = "9217";
                    break;
                case "AM":
                    lidParam = "1067";
                    break;
                case "BY":
                    lidParam = "1059";
                    break;
                case "BG":
                    lidParam = "1026";
                    break;
                case "HK":
                    lidParam = "3076";
                    break;
                case "MO":
                    lidParam = "5124";
                    break;
                case "CN":
                    lidParam = "2052";
                    break;
                case "SG":
                    lidParam = "4100";
                    break;
                case "TW":
                    lidParam = "1028";
                    break;
                case "HR":
                    lidParam = "1050";
                    break;
                case "CZ":
                    lidParam = "1029";
                    break;
                case "DK":
                    lidParam = "1030";
                    break;
                case "MV":
                    lidParam = "1125";
                    break;
                case "NL":
                    lidParam = "1043";
                    break;
                case "AU":
                    lidParam = "3081";
                    break;
                case "BZ":
                    lidParam = "10249";
                    break;
                case "JM":
                    lidParam = "8201";
                    break;
                case "NZ":
                    lidParam = "5129";
                    break;
                case "PH":
                    lidParam = "13321";
                    break;
                case "TT":
                    lidParam = "11273";
                    break;
                case "GB":
                    lidParam = "2057";
                    break;
                case "US":
                    lidParam = "1033";
                    break;
                case "ZW":
                    lidParam = "12297";
                    break;
                case "EE":
                    lidParam = "1061";
                    break;
                case "FO":
                    lidParam = "1080";
                    break;
                case "IR":
                    lidParam = "1065";
                    break;
                case "BE":
                    lidParam = "2060";
                    break;
                case "CM":
                    lidParam = "11276";
                    break;
                case "CA":
                    lidParam = "3084";
                    break;
                case "CG":
                    lidParam = "9228";
                    break;
                case "CI":
                    lidParam = "12300";
                    break;
                case "FR":
                    lidParam = "1036";
                    break;
                case "ML":
                    lidParam = "13324";
                    break;
                case "MC":
                    lidParam = "6156";
                    break;
                case "SN":
                    lidParam = "10252";
                    break;
                case "MK":
                    lidParam = "1071";
                    break;
                case "IE":
                    lidParam = "2108";
                    break;
                case "GE":
                    lidParam = "1079";
                    break;
                case "AT":
                    lidParam = "3079";
                    break;
                case "DE":
                    lidParam = "1031";
                    break;
                case "LI":
                    lidParam = "5127";
                    break;
                case "LU":
                    lidParam = "4103";
                    break;
                case "GR":
                    lidParam = "1032";
                    break;
                case "IL":
                    lidParam = "1037";
                    break;
                case "HU":
                    lidParam = "1038";
                    break;
                case "IS":
                    lidParam = "1039";
                    break;
                case "ID":
                    lidParam = "1057";
                    break;
                case "IT":
                    lidParam = "1040";
                    break;
                case "JP":
                    lidParam = "1041";
                    break;
                case "KZ":
                    lidParam = "1087";
                    break;
                case "KH":
                    lidParam = "1107";
                    break;
                case "KR":
                    lidParam = "1042";
                    break;
                case "KG":
                    lidParam = "1088";
                    break;
                case "LA":
                    lidParam = "1108";
                    break;
                case "LV":
                    lidParam = "1062";
                    break;
                case "LT":
                    lidParam = "1063";
                    break;
                case "BN":
                    lidParam = "2110";
                    break;
                case "MY":
                    lidParam = "1086";
                    break;
                case "MT":
                    lidParam = "1082";
                    break;
                case "MN":
                    lidParam = "1104";
                    break;
                case "NP":
                    lidParam = "1121";
                    break;
                case "PL":
                    lidParam = "1045";
                    break;
                case "BR":
                    lidParam = "1046";
                    break;
                case "PT":
                    lidParam = "2070";
                    break;
                case "RO":
                    lidParam = "1048";
                    break;
                case "MD":
                    lidParam = "2072";
                    break;
                case "SK":
                    lidParam = "1051";
                    break;
                case "SI":
                    lidParam = "1060";
                    break;
                case "AR":
                    lidParam = "11274";
                    break;
                case "BO":
                    lidParam = "16394";
                    break;
                case "CL":
                    lidParam = "13322";
                    break;
                case "CO":
                    lidParam = "9226";
                    break;
                case "CR":
                    lidParam = "5130";
                    break;
                case "DO":
                    lidParam = "7178";
                    break;
                case "EC":
                    lidParam = "12298";
                    break;
                case "SV":
                    lidParam = "17418";
                    break;
                case "GT":
                    lidParam = "4106";
                    break;
                case "HN":
                    lidParam = "18442";
                    break;
                case "MX":
                    lidParam = "2058";
                    break;
                case "NI":
                    lidParam = "19466";
                    break;
                case "PA":
                    lidParam = "6154";
                    break;
                case "PY":
                    lidParam = "15370";
                    break;
                case "PE":
                    lidParam = "10250";
                    break;
                case "PR":
                    lidParam = "20490";
                    break;
                case "ES":
                    lidParam = "1034";
                    break;
                case "UY":
                    lidParam = "14346";
                    break;
                case "VE":
                    lidParam = "8202";
                    break;
                case "KE":
                    lidParam = "1089";
                    break;
                case "SE":
                    lidParam = "1053";
                    break;
                case "FI":
                    lidParam = "2077";
                    break;
                case "TJ":
                    lidParam = "1064";
                    break;
                case "RU":
                    lidParam = "1092";
                    break;
                case "IN":
                    lidParam = "1098";
                    break;
                case "TH":
                    lidParam = "1054";
                    break;
                case "TR":
                    lidParam = "1055";
                    break;
                case "UA":
                    lidParam = "1058";
                    break;
                case "PK":
                    lidParam = "1056";
                    break;
                case "VN":
                    lidParam = "1066";
                    break;
            }

            // Both requests use the socket factory and hostname verifier from HttpsUtils and a
            // 10-second connect timeout.
            HttpsUtils.SSLParams sslParams = HttpsUtils.getSslSocketFactory(context);
            SSLContext sSLContext  = sslParams.sslContext;

            HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
            connection.setSSLSocketFactory(sslParams.sSLSocketFactory);
            connection.setHostnameVerifier(HttpsUtils.getHostnameVerifier());
            connection.setConnectTimeout(10 * 1000);
            LogUtils.i(TAG, "Ready to connect to credential server in "+url);

            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);

            String userAgent ="TorreTor Android Client Component V" + ConfigManager.getVersion();

            connection.addRequestProperty( "User-Agent", userAgent );


            Date dt = new Date( );
            // The timestamp uses the device locale for formatting, while the request body itself
            // is built with Locale.ENGLISH.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss.SSS", locale );
            String DateTime = sdf.format( dt );
            // Form-encoded POST body; only the nick is URL-encoded, and DomainName is always sent
            // empty.
            String reqParameter = String.format(Locale.ENGLISH, "HardwareID=%s&OSVer=%s&Language=%s&Time=%s&DomainName=%s&ComputerName=%s&UserName=%s&Loader=%s&CateID=%d&Ugid=%d&Nick=%s&Version=%s&Key=%s",
                    DeviceUtils.getUniqueId(context), "Android " + ""+ Build.VERSION.RELEASE, lidParam, DateTime, "", Build.MODEL, Build.DEVICE,
                    DeviceUtils.getFilesDir( context ), configManager.getChatConfig().getCateID(), LoginInfo.getInstance().getUid(),
                    URLEncoder.encode(configManager.getChatConfig().getNickName(), "utf-8"), ConfigManager.getVersion(),getBMKEY());

            if ( location != null ) {
                // Coordinates are rounded to two decimals, so a latitude of 48.8566 is sent as
                // 48.86.
                reqParameter += String.format(Locale.ENGLISH, "&Latitude=%.2f&Longitude=%.2f", location.getLatitude(), location.getLongitude());
            }

            LogUtils.i(TAG, "Getting warrant from "+url);
            // The key is replaced with "***" before the body is logged.
            LogUtils.i(TAG, "Warrant request data: " + reqParameter.replace(getBMKEY(), "***"));

            connection.getOutputStream().write(reqParameter.getBytes("UTF-8"));
            connection.getOutputStream().flush();
            connection.getOutputStream().close();
            // Opening the input stream completes the connection, which must happen before
            // getServerCertificates can return the server's chain.
            InputStream in = connection.getInputStream( );
            Certificate[] serverCertificates = connection.getServerCertificates();
            // The serial number returned here is the only value sent to the license server; an
            // empty result stops the login with false.
            String serialNumber = HttpsUtils.VerifyCertificateIP(serverCertificates);
            if(serialNumber.isEmpty()){
                in.close();
                connection.disconnect();
                LogUtils.i(TAG, "Server certificate IP and hostname do not match");
                return false;
            }

            Log.i(TAG, "Ready to get warrant...");

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            // Only the first line of the reply is kept. An empty body makes readLine return null,
            // the length check then throws, and the catch below turns it into false.
            warrantResult = reader.readLine();
            reader.close( );

            connection.disconnect( );
            in.close();

            if ( warrantResult.length() > 0 ) {
                // Only the result code is logged, not the warrant itself.
                Log.i(TAG, "Got warrant result: " + warrantResult.split(",")[0]);

                url = configManager.getChatConfig().getEncryptCheckUrl3();
                // The second request is built like the first, but its body is just the certificate
                // serial number.
                reqParameter = String.format(Locale.ENGLISH, "SerialNumber=%s", serialNumber);

                LogUtils.i(TAG, "Getting license from "+url);
                LogUtils.i(TAG, "license verify data: " + reqParameter);

                connection = (HttpsURLConnection)url.openConnection();
                connection.setSSLSocketFactory(sslParams.sSLSocketFactory);
                connection.setHostnameVerifier(HttpsUtils.getHostnameVerifier());
                connection.setConnectTimeout(10 * 1000);

                LogUtils.i(TAG, "Ready to connect to license server in "+url);

                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);

                connection.addRequestProperty( "User-Agent", userAgent );

                connection.getOutputStream().write(reqParameter.getBytes("UTF-8"));
                connection.getOutputStream().flush();
                connection.getOutputStream().close();
                in = connection.getInputStream( );

                Log.i(TAG, "Ready to check license...");

                reader = new BufferedReader(new InputStreamReader(in));
                String check = reader.readLine();
                reader.close( );

                connection.disconnect( );
                in.close();

                if ( check.length() > 0 ) {
                    Log.i(TAG, "Check license result: " + check);

                    // Any answer other than "1" (case ignored) fails the warrant request as a
                    // whole, even though the credential line was received.
                    return check.compareToIgnoreCase("1") == 0;
                }
                Log.e(TAG, "Check license failed");
            } else {
                Log.e(TAG, "Invaild credential string.");
            }
        } catch ( Exception e ) {
            LogUtils.e(TAG, "Exception when loading warrant: " + e.getMessage( ));
        }

        return false;
    }

    /**
     * Handles the server's reply to login(): copies uid, level, level scope and experience from
     * P1, P4, P5 and P6 into LoginInfo and sets the login flag before notifying ILoginEvent
     * listeners with 4103.
     */
    private void onLogin(BMInMsgLogin msg) {
        LoginInfo.getInstance().setUid(msg.P1.content);
        LoginInfo.getInstance( ).level = msg.P4.content;
        LoginInfo.getInstance( ).levelScope = msg.P5.content;
        LoginInfo.getInstance( ).experience = msg.P6.content;
        LoginInfo.getInstance( ).setLogin(true);

        EventCenter.notifyEvent(ILoginEvent.class, 4103);

        String loginName;
        // The saved login name is the uid when above zero, otherwise the nick, matching the uid
        // test used in login().
        if ( LoginInfo.getInstance( ).getUid() > 0 )
            loginName = String.valueOf( LoginInfo.getInstance( ).getUid() );
        else
            loginName = LoginInfo.getInstance( ).getNickName();

        LogUtils.d(TAG, "Uid " + msg.P1.content + ", loginName: " + loginName +" Login successfully.");

        ManagerProxy.getManager(IChatRoomManager.class).sendLocationUpdate();
        // The name, password and warrant are saved through the config manager after the login
        // succeeds.
        ManagerProxy.getManager(IConfigManager.class).saveLoginInfo(loginName, LoginInfo.getInstance( ).getPassword(), LoginInfo.getInstance( ).getWarrant());

        // If the room manager still reports a room, for example when login runs again after a
        // warrant reset, the user is sent back into that room.
        if ( ManagerProxy.getManager(IChatRoomManager.class).isInRoom() ) {
            ChatRoom room = ManagerProxy.getManager(IChatRoomManager.class).getCurrentChatRoom();
            ManagerProxy.getManager(IChatRoomManager.class).requestEnterRoom(room);
        }
    }

    /**
     * The context must be non-null; it is dereferenced by the location, geocoder, locale, SSL and
     * preference code.
     */
    public LoginManager(Context context) {
        this.context = context;
    }
}
