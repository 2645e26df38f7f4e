/*
 * Loads a chat site's configuration in two stages and keeps login and text settings in
 * preferences. A site URL passed to performDefaultConfigRequest, or rebuilt from the saved server
 * and site by autoConnect, is fetched over HTTP, parsed into a fresh DefaultConfig and reported
 * through IDefaultConfigEvent. performChatConfigRequest then builds an HTTPS URL using that
 * config's port and parses the reply into ChatConfig on a background task. On success it fills
 * LoginInfo, starts login and triggers the emotion, translation and bad-word downloads. server,
 * site, loginName, loginPass and language are shared by both stages, so the default config must
 * load first.
 */
package com.torretor.bmcore.manager.config;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.torretor.bmcore.config.ChatConfig;
import com.torretor.bmcore.config.DefaultConfig;
import com.torretor.bmcore.http.HttpsUtils;
import com.torretor.bmcore.http.TrustAllSSLSocketFactory;
import com.torretor.bmcore.manager.BaseManager;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.badword.IBadWordManager;
import com.torretor.bmcore.manager.gif.IGifManager;
import com.torretor.bmcore.manager.login.ILoginManager;
import com.torretor.bmcore.manager.translation.ITranslationManager;
import com.torretor.bmcore.model.LoginInfo;
import com.torretor.bmcore.protocol.ErrorCode;
import com.torretor.bmcore.protocol.message.in.BMInMsg;
import com.torretor.common.event.EventCenter;
import com.torretor.common.http.AsyncHttpRequest;
import com.torretor.common.http.AsyncHttpRequestHandler;
import com.torretor.common.util.TextConfig;
import com.torretor.common.util.crypt.DES3Utils;
import com.torretor.common.util.crypt.SHAUtils;
import com.torretor.common.util.log.LogUtils;
import com.torretor.common.util.pref.Preference;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ConfigManager extends BaseManager implements IConfigManager	
{
	public static boolean DEBUG = false;
	
	public static final	String DEFAULT_CONFIG	= "DefaultConfig.asp";
	public static final	String CHAT_CONFIG		= "chatconfig.asp";
	public static final String PUBLIC_DIR		= "public";	// chatconfig.asp和DefaultConfig.asp默认放置的根目录
	/**
	 * Pieces joined by getVersion into the client version string, which is sent in the user agent
	 * and in the sVersion query parameter.
	 */
	private static final String[] version 		= {"6", ".", "4", "6"};
	
	private ChatConfig chatConfig;		// 模型数据
	private DefaultConfig defaultConfig;// 模型数据
	
	private static final String USER_SERVER         = "user_server";
	private static final String USER_SITE			= "user_site";
	private static final String USER_LANGUAGE		= "user_language";
	private static final String USER_NAME			= "LoginName";
	private static final String USER_PASSWORD		= "Password";
	private static final String USER_WARRANT 		= "user_warrant";
	private static final String USER_ICON			= "user_icon_data";
	private static final String UESR_SITE           = USER_SITE;
	private static final String OLD_USER_NAME       = "user_name";
	private static final String OLD_USER_PASSWORD   = "user_password";
	private static final String LOGIN_PREFERENCE	= "login_pref";
	private static final String FAVOURITED_PREFERENCE = "favourited_sites";
	private static final String OLD_FAVOURITED_PREFERENCE = "collect_config";
	/**
	 * loginPreference holds server, site, language, encrypted name and password, warrant and icon;
	 * favouritedPreference maps each site URL whose default config loaded successfully to the site
	 * name it returned.
	 */
	private Preference loginPreference;
    private Preference favouritedPreference;

	/**
	 * Expanded with server then site, e.g. server "h" and site "s" give "text_setting_config_h_s",
	 * so text styles are kept per site.
	 */
	private static final String TEXT_SETTING_CONFIG_FORMAT = "text_setting_config_%s_%s";
	private static final String SETTING_TXT_BOLD = "txt_bold";
	private static final String SETTING_TXT_ITALIC = "txt_italic";
	private static final String SETTING_TXT_UNDERLINE = "txt_underline";
	private static final String SETTING_TEXT_COLOR = "text_color";
	private static final String SETTING_BG_COLOR = "bg_color";
	private static final String SETTING_FONTS = "setting_fonts";
	
	/**
	 * Concatenates the pieces in order, giving "6.46".
	 */
	public static String getVersion(){
		StringBuffer buffer = new StringBuffer();
		for(int i = 0; i < version.length; i++)
			buffer.append(version[i]);
		
		return buffer.toString();
	}
	
	private Preference textSettingPreference;
	/**
	 * server and site come from setters, from the last URL split by performDefaultConfigRequest,
	 * or from preferences in autoConnect; the chat config URL and the text-setting preference name
	 * are both built from them.
	 */
	private String server;
	private String site;
	private String loginName;
	private String loginPass;
	private String language;
	private Context appContext;

	@Override
	public void setServer(String server) {
		this.server = server;
	}

	@Override
	public void setSite(String site) {
		this.site = site;
	}

	@Override
	public void setLoginPass(String loginPass) {
		this.loginPass = loginPass;
	}

	@Override
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	/**
	 * Opens both preferences and starts with empty configs. The removals below run on every
	 * construction, so values under the user_name and user_password keys and in the collect_config
	 * preference never survive a restart.
	 */
	public ConfigManager(Context applicationContext) {
		appContext = applicationContext;
		favouritedPreference = new Preference(appContext, FAVOURITED_PREFERENCE);
		loginPreference = new Preference(appContext, LOGIN_PREFERENCE);
		defaultConfig = new DefaultConfig();
		chatConfig = new ChatConfig();
		
		// 清除老版本遗留的站点配置数据
		loginPreference.remove(OLD_USER_NAME);
		loginPreference.remove(OLD_USER_PASSWORD);
		new Preference(appContext, OLD_FAVOURITED_PREFERENCE).removeAll();	
	}
	
	@Override
	protected void init() {
		super.init();
		initTextSettingConfig();
	}

	@Override
	protected void uninit() {
		// Clearing here removes the saved server and site, so a later autoConnect finds nothing
		// and returns false until saveLoginInfo runs again.
		super.uninit();
		clearCache();
	}

	@Override
	public void setLanguage(String language) {
		this.language = language;
	}

	@Override
	public String getLanguage() {
		return language;
	}

	@Override
	public void clearCache() {
		// Clean up value
		this.server = null;
		this.site = null;
		loginPreference = new Preference(appContext, LOGIN_PREFERENCE);
		
		loginPreference.remove(USER_SERVER);
		loginPreference.remove(USER_SITE);
		loginPreference.remove(USER_LANGUAGE);
		loginPreference.remove(USER_NAME);
		loginPreference.remove(USER_PASSWORD);
		loginPreference.remove(USER_WARRANT);
		loginPreference.commit();
		defaultConfig = new DefaultConfig();
		chatConfig = new ChatConfig();
		textSettingPreference = null;
		favouritedPreference = new Preference(appContext, FAVOURITED_PREFERENCE);
	}
	
	/**
	 * 部分缓存的值无法清除,如果有switch清除请使用此方法
	 * */
	@Override
	public void clearCache(boolean existFavoutitedSite) {
		// true wipes only the favourites and leaves login data in place; false does the full
		// clearCache, which in turn keeps the favourites.
		if(existFavoutitedSite) {
			favouritedPreference.removeAll();
		} else {
			clearCache();
		}	
	}

	@Override
	public String getBmServerName() {
		return this.server;
	}

	@Override
	public String getBmSiteName() {
		return this.site;
	}

	@Override
	public int getCurrentOnlineUserCount() {
		return defaultConfig.getConfigIntValue(DefaultConfig.ONLINE_USERS);
	}

	@Override
	public boolean autoConnect() {
		// Load TorreTor VCenter from preference
		if (server == null || site == null) {
			server = loginPreference.getStringValue(USER_SERVER);
			site = loginPreference.getStringValue(USER_SITE);
		}
		
		// If a valid VCenter is set, then start requesting DefaultConfig
		if (!TextUtils.isEmpty(server) && !TextUtils.isEmpty(site)) {
			performDefaultConfigRequest("http://" + server + "/" + site);
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean autoLogin() {
		// Load user login data from preference
		if (loginName == null){
			String name = loginPreference.getStringValue(USER_NAME);
			if (name != null) {
				byte[] result = DES3Utils.desedeDecrypt(DES3Utils.hexString2Byte(name));
				if (result != null) 
					loginName = new String(result);
			}
			
			String passwd = loginPreference.getStringValue(USER_PASSWORD);
			if (loginPreference.getStringValue(USER_PASSWORD) != null) {
				byte[] result = DES3Utils.desedeDecrypt(DES3Utils.hexString2Byte(passwd));
				if (result != null) 
					loginPass = new String(result);
			}
		}
		
		// If name is exist, then start requesting ChatConfig
		if (!TextUtils.isEmpty(loginName)) {
			performChatConfigRequest(loginName, loginPass);
			return true;
		}
		
		return false;
	}

	@Override
	public void saveLoginInfo(String name, String passwd, String warrant) {
		// Auto-commit is turned off so that all the puts below are written together by the single
		// commit.
		loginPreference.setAutoCommit(false);
		//登录地址等描述
		loginPreference.putStringValue(USER_SERVER, server);
		loginPreference.putStringValue(USER_SITE, site);
		loginPreference.putStringValue(USER_LANGUAGE, language);
		
		// Name and password are stored as hex of their DES3-encrypted bytes, the form autoLogin
		// decodes; both arguments must be non-null.
		byte[] result =  DES3Utils.desedeEncrypt(name.getBytes());
		loginPreference.putStringValue(USER_NAME, new String(DES3Utils.byte2HexString(result)));

		byte[] result1 = DES3Utils.desedeEncrypt(passwd.getBytes());
		loginPreference.putStringValue(USER_PASSWORD, new String(DES3Utils.byte2HexString(result1)));
		
		loginPreference.putStringValue(USER_WARRANT, warrant);
		
		// Do commit
		loginPreference.commit();
	}
	
	@Override
	public void saveUserIcon(int iconId) {
	    // clearCache does not remove this key, so the icon outlives a cache clear.
	    loginPreference.putIntValue(USER_ICON, iconId);
	}
	
	@Override
	public int getUserIcon() {
	    return loginPreference.getIntValue(USER_ICON);
	}
	
	@Override
	public ChatConfig getChatConfig() {
		return chatConfig;
	}
	
	@Override
	public DefaultConfig getDefaultConfig() {
		return defaultConfig;
	}
	
	@Override
	public void performDefaultConfigRequest(final String bmServer) {
		if(bmServer.split("/").length == 4){
			String[] splitResult = bmServer.split("/");
			this.server = splitResult[2];
			this.site = splitResult[3];
			
			// The file is fetched from the server's public directory, with the site named in the
			// sSiteName query parameter.
			final String urlString = "http://" + splitResult[2] +
					"/" + PUBLIC_DIR + "/" + DEFAULT_CONFIG + "?sSiteName=" + splitResult[3];
			final String userAgent = "TorreTor Android Client Component V" + getVersion();
			
			LogUtils.d(TAG, "Load defautConfig from %s", urlString);
			// Notify event for config request
			EventCenter.notifyEvent(IDefaultConfigEvent.class, IDefaultConfigEvent.ON_LOAD_DEFAULTCONFIG_REQUEST);
			
			AsyncHttpRequest request = new AsyncHttpRequest(urlString, userAgent, new AsyncHttpRequestHandler() {
				
				@Override
				public void onSuccess(AsyncHttpRequest request) {
					byte[] data = request.getResponseData();
					LogUtils.i(ConfigManager.this.TAG, "Successful to load defaultconfig from " + request.getUrl());
					try {
						// Each site's config starts empty: handleConfig appends entry servers and languages.
						defaultConfig = new DefaultConfig();
						XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
						ByteArrayInputStream stream = new ByteArrayInputStream(data);
						parser.setInput(stream, "utf8");
						
						int eventType = parser.getEventType(); 
						while (eventType != XmlPullParser.END_DOCUMENT) { 
							// Only tags DefaultConfig recognises are consumed; attributes are
							// collected before nextText because nextText moves the parser past the
							// start tag. Unrecognised tags are stepped over.
							if (eventType == XmlPullParser.START_TAG) {
								String nodeName = parser.getName();
								Map<String, String> attrs = new HashMap<String, String>();
								if (defaultConfig.containsKey(nodeName)) {
									for (int i = 0; i < parser.getAttributeCount(); i++)
										attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
									
									String text = parser.nextText();
									defaultConfig.handleConfig(nodeName, attrs, text);
								}
							}
							
							eventType = parser.next();
						}
						
						// Do post handling
						int ret = defaultConfig.postConfig();
						if (ret != 0) {
							String errorDesp = ErrorCode.getErrorDesp(ret); 
							if (errorDesp == null)
								errorDesp = defaultConfig.getErrorDesp();
							
							EventCenter.notifyEvent(IDefaultConfigEvent.class, IDefaultConfigEvent.ON_LOAD_DEFAULTCONFIG_FAILED, ret, errorDesp);
						} else {		
						    // On success the URL passed in is remembered in favourites under the
						    // site name the server returned.
						    Preference favouritedPreference = getFavouritedPreference();
						    if(favouritedPreference != null){
						        favouritedPreference.putStringValue(bmServer, defaultConfig.getSiteName());
						        favouritedPreference.commit();
						    }
							EventCenter.notifyEvent(IDefaultConfigEvent.class, IDefaultConfigEvent.ON_LOAD_DEFAULTCONFIG_SUCCESS);
							
						}
					} catch (Exception e) {
						// A malformed reply or any error in post-processing is reported with the
						// connect error code and a parse message.
						LogUtils.e(ConfigManager.this.TAG, "Exception when parsing default config: %s", e.getStackTrace().toString());
						EventCenter.notifyEvent(IDefaultConfigEvent.class, IDefaultConfigEvent.ON_LOAD_DEFAULTCONFIG_FAILED, ErrorCode.BM_CLIENT_ERROR_DEFAULTCONF_CONNECT, "Fail to parse default config.");
					}
				}
				
				@Override
				public void onProgress(AsyncHttpRequest request, int uploadSize, int dataSize) {}
				
				@Override
				public void onFailure(AsyncHttpRequest request, Throwable error) {
					LogUtils.e(ConfigManager.this.TAG, "Failed to load defaultconfig with error " + error);
					// Transport failures use the same error code as parse failures but a different
					// message.
					EventCenter.notifyEvent(IDefaultConfigEvent.class, IDefaultConfigEvent.ON_LOAD_DEFAULTCONFIG_FAILED, ErrorCode.BM_CLIENT_ERROR_DEFAULTCONF_CONNECT, "Fail to load default config.");
				}
			});
			// Allows 30 000 ms per request and hands 3 retries with 5000 ms to the request
			// library.
			request.setTimeout(30 * 1000);
			request.setMaxRetriesAndTimeout(3, 5000);
			//强制刷新
			request.setForceReload(true);
			request.get(appContext);
		}
	}

	@Override
	public void performChatConfigRequest(String loginName, final String loginPass) {
		// The HTTPS port comes from the DefaultConfig, so this must follow a successful default
		// config load; on an empty config the port is whatever DefaultConfig defaults to.
		int port = defaultConfig.getHttpsPort();
		// Stored on the instance because getChatConfigUrlString and onPostExecute read these
		// fields.
		this.loginName = loginName;
		this.loginPass = loginPass;
		final String chatUrl = getChatConfigUrlString(port);
		// Only the part before &sPass= is logged, so the password hash stays out of the log.
		LogUtils.d(TAG, "chatUrl = " + chatUrl.split("&sPass=")[0]);
		
		SchemeRegistry sSchemeRegistry = new SchemeRegistry();
		sSchemeRegistry.register(new Scheme("https", TrustAllSSLSocketFactory.getDefault(), port));
		
		// Notify event for chat config request
		EventCenter.notifyEvent(IChatConfigEvent.class, IChatConfigEvent.ON_LOAD_CHATCONFIG_REQUEST);
		
		// Network and parsing run in doInBackground; result handling, LoginInfo updates and the
		// follow-up calls run in onPostExecute on the main thread.
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				return loadChatConfig(chatUrl);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				// Successfully load chatconfig.asp
				if (result) {
					// Do post handling
					int ret = chatConfig.postConfig();
					if (ret == 0) {
						EventCenter.notifyEvent(IChatConfigEvent.class, IChatConfigEvent.ON_LOAD_CHATCONFIG_SUCCESS);

						// An all-digit login name is taken as a member uid, e.g. "1024" sets uid
						// 1024 with the plain password; any other name is treated as a guest.
						if(TextUtils.isDigitsOnly(ConfigManager.this.loginName)){
							LoginInfo.getInstance().setUid(Integer.parseInt(ConfigManager.this.loginName));
							LoginInfo.getInstance().setPassword(loginPass);
						}
						else{
							// A guest: drop the uid and password of an earlier member attempt
							LoginInfo.getInstance().setUid(0);
							LoginInfo.getInstance().setPassword("");
							LoginInfo.getInstance().setNickName(chatConfig.getNickName());
							// When guests may not choose a colour, the colour the chat config
							// assigns to this guest is put into LoginInfo's extra data.
							if (!ManagerProxy.getManager(IConfigManager.class).getDefaultConfig().guestCanSelectColor()) {
								String meGuestColor = chatConfig.getMeGuestColor();
								LoginInfo.getInstance().setExtData2(meGuestColor);
							}
						}

						// The warrant saved by saveLoginInfo is handed to LoginInfo before login
						// starts.
						String oldWarrant = loginPreference.getStringValue(USER_WARRANT);
						final String userAgent = "TorreTor Android Client Component V" + getVersion();
						LoginInfo.getInstance().setWarrant(oldWarrant);
						
						String oldLan = chatConfig.getLanguage();
						String newLan = loginPreference.getStringValue(USER_LANGUAGE);
						// A language already set wins; otherwise the saved login language if
						// non-empty, else the chat config's, e.g. saved "" and chat config "en"
						// give "en". The translation download below uses this result.
						if(language == null)
						{
							if(newLan.length() > 0)
							{
								language = newLan;
							}
							else
							{
								language = oldLan;
							}
						}

						// 登录
						ILoginManager loginMgr = ManagerProxy.getManager(ILoginManager.class);
						// Login and the three downloads run only when the chat config loaded and
						// postConfig returned 0.
						loginMgr.login();
								
						// 下载表情列表
						ManagerProxy.getManager(IGifManager.class).downloadEmotionMap();
						// 下载翻译设置表
						ManagerProxy.getManager(ITranslationManager.class).downloadTranslationSheet(language, userAgent);
						// 下载屏蔽词
						ManagerProxy.getManager(IBadWordManager.class).downloadBadWordMap();
					}
					else {
						String errorDesp = ErrorCode.getErrorDesp(ret);

						if (errorDesp == null)
							errorDesp = chatConfig.getErrorDesp();

						EventCenter.notifyEvent(IChatConfigEvent.class, IChatConfigEvent.ON_LOAD_CHATCONFIG_FAILED, ret, errorDesp);
					}
				}
				else
					EventCenter.notifyEvent(IChatConfigEvent.class, IChatConfigEvent.ON_LOAD_CHATCONFIG_FAILED, ErrorCode.BM_CLIENT_ERROR_CHATCONF_CONNECT, "Failed to load chatconfig.");
			}
		}.execute(new Void[0]);
	}

	/**
	 * Port 443 is left out of the authority; any other port is written as host:port. With an empty
	 * password the name is encoded by URLEncoder and no sPass is sent; otherwise Uri.encode is
	 * used and sPass carries the SHA-1 of the password. The encoders differ, e.g. "a b" becomes
	 * "a+b" in the first form and "a%20b" in the second.
	 */
	private String getChatConfigUrlString(int port) {
		String ret;
		
		if(port != 443){
			ret = "https://" + server + ":" + port + "/" + PUBLIC_DIR + "/" + CHAT_CONFIG + "?sSiteName=" + site;
		}
		else{
			ret = "https://" + server + "/" + PUBLIC_DIR + "/" + CHAT_CONFIG + "?sSiteName=" + site;
		}
		
		if (TextUtils.isEmpty(loginPass)){
			try {
				ret += "&sUgid=" + URLEncoder.encode(loginName, "utf-8") + "&sVersion=" + getVersion();
			} catch (UnsupportedEncodingException e) {
				LogUtils.e(TAG, "UnsupportedEncodingException for nickname: " + ret);
				e.printStackTrace();
			}
		}
		else
			ret += "&sUgid=" + Uri.encode(loginName) + "&sPass=" + SHAUtils.getSHA1(loginPass) + "&sVersion=" + getVersion();
		
		return ret;
	}
	
	/**
	 * Runs on the background thread. Returns true only when connection, certificate check and XML
	 * parse all finish; any exception gives false. Unlike the default config, chatConfig is not
	 * replaced first, so values are written into the existing instance.
	 */
	private boolean loadChatConfig(String url) {
		boolean ret = true;
		HttpsUtils.SSLParams sslParams = HttpsUtils.getSslSocketFactory(appContext);
		SSLContext sslContext = sslParams.sslContext;
		
		try {
			URL connURL = new URL(url);
			final HttpsURLConnection conn = (HttpsURLConnection) connURL.openConnection();
			// The connection uses the SSL setup and hostname verifier from HttpsUtils rather than
			// the platform defaults.
			conn.setSSLSocketFactory(sslParams.sSLSocketFactory);
			conn.setHostnameVerifier(HttpsUtils.getHostnameVerifier());
			conn.setConnectTimeout(10 * 1000);
			
			LogUtils.i(TAG, "Successful to load chatconfig from " + url.split("&sPass=")[0]);

			InputStream stream = conn.getInputStream();
			// Certificates are read after getInputStream has completed the handshake; an empty
			// result from VerifyCertificateIP returns false before any parsing.
			if(HttpsUtils.VerifyCertificateIP(conn.getServerCertificates()).isEmpty()){
				stream.close();
				conn.disconnect();
				LogUtils.i(TAG, "Server certificate IP and hostname does not match");
				return false;
			}
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(stream, "utf8");
			
			int eventType = parser.getEventType(); 
			while (eventType != XmlPullParser.END_DOCUMENT) { 
				if (eventType == XmlPullParser.START_TAG) {
					String nodeName = parser.getName();
					
					// Attributes are not collected for chat config tags, so null is passed to
					// handleConfig.
					if (chatConfig.containsKey(nodeName)) {
						String text = parser.nextText();
						chatConfig.handleConfig(nodeName, null, text);
					}
				}
				
				eventType = parser.next();
			}
			stream.close();
			conn.disconnect();
			
			LogUtils.i(TAG, "Successful parsing chatconfig.");
		} catch (Exception e) {
			ret = false;
			LogUtils.e(TAG, "Exception when loading chatconfig: %s" + e.getMessage());
			e.printStackTrace();
		}
		
		return ret;
	}

	static class myX509TrustManager implements X509TrustManager {
		protected final String TAG = getClass().getSimpleName();

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			LogUtils.i(TAG, "checkClientTrusted: " + chain[0].toString() + ", authType: " + authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException
		{
			// 检查证书是否有效
			chain[0].checkValidity();
			LogUtils.i(TAG, "checkServerTrusted: " + chain[0].toString() + ", authType: " + authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

	}

	static class myHostnameVerifier implements HostnameVerifier
	{
		protected final String TAG = getClass().getSimpleName();

		@Override
		public boolean verify(String hostname, SSLSession session) {
			LogUtils.i(TAG, "SSL cert verify: URL Host: " + hostname + " vs. " + session.getPeerHost());
			// 使用系统默认的主机名校验
			HostnameVerifier hv =HttpsURLConnection.getDefaultHostnameVerifier();
			return hv.verify(hostname, session);
		}
	
	}

	/**
	 * Created once; a later change of server or site does not rebind it until clearCache sets it
	 * to null and init runs again.
	 */
	private void initTextSettingConfig() {
		if (textSettingPreference == null) {
			textSettingPreference = new Preference(appContext, String.format(TEXT_SETTING_CONFIG_FORMAT, this.server, this.site));
		}
	}
	
	@Override
	public TextConfig getTextSettingConfig() {
		TextConfig textConfig = new TextConfig();
		// A missing preference or an empty saved text colour means nothing was saved, so every
		// field gets an empty or false default.
		if (textSettingPreference == null 
				|| textSettingPreference.getStringValue(SETTING_TEXT_COLOR).equals("")){
			textConfig.setTxtColor("");
			textConfig.setBgColor("");
			textConfig.setFonts("");
			textConfig.setBold(false);
			textConfig.setItalic(false);
			textConfig.setUnderline(false);
			return textConfig;
		}
		
		textConfig.setTxtColor(textSettingPreference.getStringValue(SETTING_TEXT_COLOR));
		textConfig.setBgColor(textSettingPreference.getStringValue(SETTING_BG_COLOR));
		textConfig.setFonts(textSettingPreference.getStringValue(SETTING_FONTS));
		
		textConfig.setBold(textSettingPreference.getBooleanValue(SETTING_TXT_BOLD));
		textConfig.setItalic(textSettingPreference.getBooleanValue(SETTING_TXT_ITALIC));
		textConfig.setUnderline(textSettingPreference.getBooleanValue(SETTING_TXT_UNDERLINE));
		return textConfig;
	}

	@Override
	public void performTextSettingConfig(TextConfig textConfig) {
		// Requires textSettingPreference to be set, that is after init and before any clearCache.
		textSettingPreference.putStringValue(SETTING_TEXT_COLOR, textConfig.getTxtColor());
		textSettingPreference.putStringValue(SETTING_BG_COLOR, textConfig.getBgColor());
		textSettingPreference.putStringValue(SETTING_FONTS, textConfig.getFonts());
		
		textSettingPreference.putBooleanValue(SETTING_TXT_BOLD, textConfig.isBold());
		textSettingPreference.putBooleanValue(SETTING_TXT_ITALIC, textConfig.isItalic());
		textSettingPreference.putBooleanValue(SETTING_TXT_UNDERLINE, textConfig.isUnderline());
	}

    @Override
    public Preference getFavouritedPreference() {
        // Returns the live favourites preference that a successful default config load adds to and
        // that clearCache(true) empties.
        return favouritedPreference;
    }

	/**
	 * All configuration arrives through the HTTP requests above, so no incoming protocol message
	 * is handled here.
	 */
	@Override
	protected void onReceive(int code, BMInMsg msg) {
	}
}
