/*
 * Holds chat-session configuration as string pairs. The constructor registers the accepted keys in
 * the inherited keyList, and handleConfig, called once per element, stores values in configMap.
 * handleConfig treats four kinds of element specially: it parses the translation timestamp,
 * appends level-mapping values to two parallel lists, and hex-decodes then 3DES-decrypts URL
 * values before storing them. The typed getters read configMap back as URLs, ints, colours, bit
 * flags or comma-split arrays. The uid and password are set through setters and never come from
 * configMap.
 */
package com.torretor.bmcore.config;

import com.torretor.common.util.crypt.DES3Utils;
import com.torretor.common.util.log.LogUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ChatConfig extends Config {
	public static final String LANGUAGE = "sLanguage";
	public static final String DT_TRANSLATION = "dtTranslation";
	public static final String ENCRYPT_CHECK_URL1 = "sEncryptCheckURL1";
	public static final String ENCRYPT_CHECK_URL2 = "sEncryptCheckURL2";
	public static final String ENCRYPT_CHECK_URL3 = "sEncryptCheckURL3";
	public static final String ENCRYPT_CHECK_URL = "sEncryptCheckURL";
	public static final String ENCRYPT_BAN_URL = "sEncryptBanURL";
	public static final String BAN_SETTING = "iBanSetting";
	public static final String SORT_RLIST = "BSortRList";
	public static final String SORT_ULIST = "BSortUList";
	public static final String MAX_DISPLAY_LEVEL = "BMaxDisplayLevel";
	public static final String CATE_ID = "iCateID";
	public static final String CHAT_HOST_IP = "sChatHostIP";
	public static final String CHAT_HOST_PORT = "iChatHostPort";
	public static final String MAIN_SITE_URL = "MainSiteURL";
	public static final String HEAD_IMAGE_PATH = "BHead_image_path";
	public static final String USER_DEF_HEAD_IMAGE_PATH = "BUserDefHead_image_path";
	public static final String CHANGE_USER_ICON = "bChangeUserIcon";
	public static final String MAX_HEAD_PIC_NUM = "BMAXHeadPicNum";
	public static final String EMOTION_DIR = "BPicurl";
	public static final String CODEC_TYPE = "iCodecType";
	public static final String NICK_NAME = "sName";
	public static final String USER_LEVEL = "iLevel";
	public static final String USER_DEFINE = "iUserDefine";
	public static final String MSG_URL1 = "sMsgURL1";
	public static final String MSG_URL2 = "sMsgURL2";
	public static final String MSG_URL = "sMsgURL";
	public static final String CHAIN_CATES = "sChainedCates";
	public static final String CHAIN_CATENAMES = "sChainedCateNames";
	public static final String SELECTOR_COLOR = "bSelectoColor";
	
	private static final String EMOTION_MAP_URL_FORMAT = "%s/img.xml";
	private static final String EMOTION_URL_FORMAT = "%s/%s/%s";

	/* Below is color config. */
	public static final String BC = "bc"; // Application Background color
	public static final String C4 = "c4"; // Application Foreground color
	public static final String C19 = "c19"; // Button/Nav Background color
	public static final String C5 = "c5"; // Button/Nav Foreground color
	public static final String C16 = "c16"; // Chat Background color
	public static final String C7 = "c7"; // Chat Foreground color
	public static final String C6 = "c6"; // Sender color
	public static final String C17 = "c17"; // Receiver color
	public static final String C8 = "c8"; // ME color
	public static final String C9 = "c9"; // Guest color
	
	/* Below is user level config. */
	public static final String LEVEL_FROM = "nLevelFrom";
	public static final String LEVEL_TO = "nLevelTo";
	
	public static final String PRIVATECAM_REQUEST="sPrivateCamRequest";
	public static final String PRIVATECAM_ACCEPT="sPrivateCamAccept";
	
	/* Below is for icons. */
	public static final String I2 = "I2";
	public static final String I3 = "I3";
	public static final String I4 = "I4";
	public static final String I5 = "I5";
	public static final String I6 = "I6";
	public static final String I7 = "I7";
	public static final String I8 = "I8";
	public static final String I9 = "I9";
	
	/* Contact us entries, comma separated. */
	public static final String SUPPORT_MAIL = "sContactUs";
	/* User privilege info. */
	public static final String PRIVILEGE = "sPrivilege"; 
	
	
	/**
	 * These two fields are filled only through setUid and setPassword, not by configuration
	 * parsing.
	 */
	private int uid = 0;
	private String password = "";

	/**
	 * These lists are indexed in parallel: the entry at index i of levelTo is the display level
	 * for the entry at index i of levelFrom. Both stay null until their first element arrives.
	 */
	private List<String> levelFrom;
	private List<String> levelTo;

	/**
	 * This field stays null when the element is absent, and it keeps its previous value when
	 * parsing fails.
	 */
	private Date translationMapTimeStamp;
	
	/**
	 * 0xffffffff (-1 as an int) marks the colour as not yet loaded; if the configured colour
	 * itself resolves to that value, it is read again on each call.
	 */
	private int appBgColor = 0xffffffff;

	/**
	 * The prefixes ENCRYPT_CHECK_URL and MSG_URL are not registered; handleConfig uses them only
	 * for substring matching.
	 */
	public ChatConfig() {
		keyList.add(LANGUAGE);
		keyList.add(DT_TRANSLATION);
		keyList.add(ENCRYPT_CHECK_URL1);
		keyList.add(ENCRYPT_CHECK_URL2);
		keyList.add(ENCRYPT_CHECK_URL3);
		keyList.add(ENCRYPT_BAN_URL);
		keyList.add(BAN_SETTING);
		keyList.add(SORT_RLIST);
		keyList.add(SORT_ULIST);
		keyList.add(MAX_DISPLAY_LEVEL);
		keyList.add(CATE_ID);
		keyList.add(CHAT_HOST_IP);
		keyList.add(CHAT_HOST_PORT);
		keyList.add(MAIN_SITE_URL);
		keyList.add(HEAD_IMAGE_PATH);
		keyList.add(USER_DEF_HEAD_IMAGE_PATH);
		keyList.add(CHANGE_USER_ICON);
		keyList.add(MAX_HEAD_PIC_NUM);
		keyList.add(EMOTION_DIR);
		keyList.add(CODEC_TYPE);
		keyList.add(NICK_NAME);
		keyList.add(USER_LEVEL);
		keyList.add(USER_DEFINE);
		keyList.add(MSG_URL1);
		keyList.add(MSG_URL2);
		keyList.add(CHAIN_CATES);
		keyList.add(CHAIN_CATENAMES);
		keyList.add(SELECTOR_COLOR);
		
		keyList.add(BC);
		keyList.add(C4);
		keyList.add(C19);
		keyList.add(C5);
		keyList.add(C16);
		keyList.add(C7);
		keyList.add(C6);
		keyList.add(C17);
		keyList.add(C8);
		keyList.add(C9);
		
		keyList.add(LEVEL_FROM);
		keyList.add(LEVEL_TO);
		
		keyList.add(PRIVILEGE);
		
		keyList.add(I2);
		keyList.add(I3);
		keyList.add(I4);
		keyList.add(I5);
		keyList.add(I6);
		keyList.add(I7);
		keyList.add(I8);
		keyList.add(I9);
		
		keyList.add(SUPPORT_MAIL);
		keyList.add(PRIVATECAM_ACCEPT);
		keyList.add(PRIVATECAM_REQUEST);
	}

	@Override
	public void handleConfig(String name, Map<String, String> attrs,
			String preConfigValue) {
		// The parsed date goes only to translationMapTimeStamp, never into configMap.
		if (DT_TRANSLATION.equals(name)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				translationMapTimeStamp = sdf.parse(preConfigValue);
			} catch (ParseException e) {
				LogUtils.e(TAG, "Date format error:" + e);
			}
		} else if (LEVEL_FROM.equals(name)) {
			// Repeated elements append rather than replace; for example, 1,2 followed by 3 gives
			// [1, 2, 3].
			if (levelFrom == null) {
				levelFrom = new ArrayList<String>();
			}
			// Parts are not trimmed, so "1, 2" stores " 2", which the indexOf lookup in
			// getDisplayLevel will not match.
			String[] ss = preConfigValue.split(",");
			for (int i = 0; i < ss.length; i++) {
				levelFrom.add(ss[i]);
			}
		} else if (LEVEL_TO.equals(name)) {
			if (levelTo == null) {
				levelTo = new ArrayList<String>();
			}
			String[] ss = preConfigValue.split(",");
			for (int i = 0; i < ss.length; i++) {
				levelTo.add(ss[i]);
			}
		} else if (name.contains(ENCRYPT_CHECK_URL) || name.equals(ENCRYPT_BAN_URL) || name.contains(MSG_URL)) {
			// Encrypted URL values: hex-encoded 3DES data with 40 trailing bytes dropped after decryption
			byte[] url = DES3Utils.hexString2Byte(preConfigValue);
			byte[] res = DES3Utils.desedeDecrypt(url);
			// The plaintext is stored under the element's own name, so getConfigUrl and the
			// message URL getters read it like any plain value. The bytes are turned into text
			// with the platform default charset.
			configMap.put(name, new String(res, 0, res.length - 40));
		} else {
			LogUtils.d(TAG, "chatconfig item: %s = %s", name, (preConfigValue));
			// handleConfig does not consult keyList itself, so any name that reaches this branch
			// is stored unchanged.
			configMap.put(name, preConfigValue);
		}
	}

	@Override
	public int postConfig() {
		// The result is 0 when no ErrorNumber was stored; otherwise it is that number, or -1 when
		// ErrorNumber is empty or not numeric.
		return getErrorCode();
	}

	@Override
	protected String preConfig(String name, String value) {
		return null;
	}
	
	public URL getMainSiteUrl() {
		try {
			return new URL(getConfigStringValue(MAIN_SITE_URL));
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}

	public int getMaxHeadPicNum() {
		return getConfigIntValue(MAX_HEAD_PIC_NUM);
	}

	public String getHeadImagePath() {
		return getConfigStringValue(HEAD_IMAGE_PATH);
	}
	
	public String getUserDefHeadImagePath() {
		return getConfigStringValue(USER_DEF_HEAD_IMAGE_PATH);
	}

	public int getMaxDisplayLevel() {
		// Unlike getConfigIntValue, this getter has no fallback: an absent or non-numeric value
		// throws NumberFormatException.
		return Integer.parseInt(getConfigStringValue(MAX_DISPLAY_LEVEL));
	}

	public URL getEncryptCheckUrl1() {
		return getConfigUrl(ENCRYPT_CHECK_URL1);
	}

	public URL getEncryptCheckUrl2() {
		return getConfigUrl(ENCRYPT_CHECK_URL2);
	}

	public URL getEncryptCheckUrl3() {
		return getConfigUrl(ENCRYPT_CHECK_URL3);
	}

	public URL getBanUrl() {
		return getConfigUrl(ENCRYPT_BAN_URL);
	}

	public int getChatHostPort() {
		return getConfigIntValue(CHAT_HOST_PORT);
	}

	public String getChatHostIp() {
		return getConfigStringValue(CHAT_HOST_IP);
	}
	
	public String getNickName() {
		return getConfigStringValue(NICK_NAME);
	}
	
	public String getLanguage() {
		return getConfigStringValue(LANGUAGE);
	}
	
	public int getUserLevel() {
		return getConfigIntValue(USER_LEVEL);
	}
	
	public int getUserDefine() {
		return getConfigIntValue(USER_DEFINE);
	}
	
	public int getCateID() {
		return getConfigIntValue(CATE_ID); 
	}
	
	public int getUid() {
		return uid;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setUid(int uid) {
		this.uid = uid;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmotionMapUrl() {
		return String.format(EMOTION_MAP_URL_FORMAT,
				getConfigStringValue(MAIN_SITE_URL));
	}

	public String getEmotionUrl(String picName) {
		return String.format(EMOTION_URL_FORMAT,
				getConfigStringValue(MAIN_SITE_URL),
				getConfigStringValue(EMOTION_DIR), picName);
	}
	
	public String getMsgUploadUrl() {
		return getConfigStringValue(MSG_URL1);
	}
	
	public String getMsgDownloadUrl() {
		return getConfigStringValue(MSG_URL2);
	}

	public int getAppBgColor() {
		// The lookup runs only while the field still holds its sentinel and a BC value exists;
		// afterwards the cached colour is returned.
		if (appBgColor == 0xffffffff && getConfigStringValue(BC) != null) {
			appBgColor = getConfigColor(BC);
		}
		return appBgColor;
	}

	public int getAppFgColor() {
		return getConfigColor(C4);
	}
	
	public int getBtnBgColor() {
		return getConfigColor(C19);
	}
	
	public int getBtnFgColor() {
		return getConfigColor(C5);
	}
	
	public int getChatBgColor() {
		return getConfigColor(C16);
	}

	public int getChatFgColor() {
		return getConfigColor(C7);
	}
	
	/**
	 * This returns the raw C9 string, whereas the colour getters around it convert their values to
	 * ints through getConfigColor.
	 */
	public String getMeGuestColor() {
		return getConfigStringValue(C9);
	}
	
	public int getMeGuestDisplayColor() {
		return getConfigColor(C8);
	}
	
	public int getSenderColor() {
		return getConfigColor(C6);
	}
	
	public int getReceiverColor() {
		return getConfigColor(C17);
	}
	
	public boolean isUserSortByChatStatus() {
		// SORT_ULIST is a bit set: bit 0 is level, bit 1 is chat status and bit 2 is camera. For
		// example, a value of 5 (binary 101) makes the level and camera checks true and the chat
		// check false.
		int value = getConfigIntValue(SORT_ULIST);
		
		return (value >>> 1 & 1) != 0;
	}
	
	public boolean isUserSortByCamaraStatus() {
		// An absent SORT_ULIST reads as -1, with every bit set, so all three user-sort checks
		// return true.
		int value = getConfigIntValue(SORT_ULIST);
		
		return (value >>> 2 & 1) != 0;
	}
	
	public boolean isUserSortByLevelStatus() {
		int value = getConfigIntValue(SORT_ULIST);
		
		return (value & 1) != 0;
	}
	
	public boolean isRoomSortByChatUserCnt() {
		// Only bit 0 of SORT_RLIST is tested, so an absent value (-1) also returns true.
		int value = getConfigIntValue(SORT_RLIST);
		
		return (value & 1) != 0;
	}
	
	public String getCateName(int cateID) {
		String chainedCates = getConfigStringValue(CHAIN_CATES);
		if (chainedCates != null && chainedCates.length() > 0) {
			// Ids and names are matched by position; for example, ids 3,7 with names A,B and
			// cateID 7 return B. An id that is not a number throws NumberFormatException.
			String[] idArray = chainedCates.split(",");
			String[] nameArray = getConfigStringValue(CHAIN_CATENAMES).split(",");
			
			for (int i = 0; i < idArray.length; i++) {
				if (cateID == Integer.parseInt(idArray[i])) {
					return nameArray[i];
				}
			}
		}
		
		// An empty string, not null, signals either no chain configured or no matching id.
		return "";
	}
	
	public String[] getChainedCateID() {
		String chainedCates = getConfigStringValue(CHAIN_CATES);
		if (chainedCates != null && chainedCates.length() > 0) {
			return chainedCates.split(",");
		}
		// The result is null rather than an empty array when no chain is configured.
		return null;
	}
	
	/**
	 * Get display level.
	 * @param userLevel
	 * @return The real display level.
	 */
	public byte getDisplayLevel(byte userLevel) {
		byte retval = userLevel;
		if (levelFrom != null && levelTo != null) {
			// The byte is turned into its decimal text for the lookup. For example, with levelFrom
			// [5, 6] and levelTo [1, 2], userLevel 6 finds index 1 and returns 2, and an unmatched
			// level is returned unchanged.
			int index = levelFrom.indexOf("" + userLevel);
			if (index >= 0) {
				retval = Byte.parseByte(levelTo.get(index));
			}
		}
		return retval;
	}
	
	public boolean hasPrivilege(int privilegeBit) {
		boolean ret = false;
		String privilege = getConfigStringValue(PRIVILEGE);
		
		// PRIVILEGE is a string of '0' and '1' characters indexed by bit position; for example,
		// 0101 with bit 1 returns true. A bit past the end of the string counts as not granted.
		if (privilege != null && privilegeBit < privilege.length()) {
			ret = '1' == privilege.charAt(privilegeBit);
		}
		return ret;
	}
	
	public String getPrivatecamRequestMessage() {

		// When no request text is configured, this falls back to the fixed default text.
		return getConfigStringValue(PRIVATECAM_REQUEST) != null ? getConfigStringValue(PRIVATECAM_REQUEST) : "Video Req.";
	}
	
	public String getPrivatecamAcceptMessage() {
		
		return getConfigStringValue(PRIVATECAM_ACCEPT) != null ? getConfigStringValue(PRIVATECAM_ACCEPT) : "Video Accept.";
	}
	
	public void setPrivilege(String privilege) {
		// This writes straight into configMap without going through handleConfig, replacing any
		// parsed value.
		configMap.put(PRIVILEGE, privilege);
	}
	
	public String getPrivilege() {
		return getConfigStringValue(PRIVILEGE);
	}
	
	public String[] getSupportMails() {
		// Entries are split on commas and are not trimmed.
		return getConfigStringValue(SUPPORT_MAIL).split(",");
	}
}
