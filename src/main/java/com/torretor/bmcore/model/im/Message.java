/*
 * Builds a chat message from an incoming or outgoing protocol message, or from a plain system
 * string, and keeps the state needed to show it and move its file. Constructors resolve the sender
 * and receiver through setFromUid and setToUid, which fill in the nick and icon URL, and wrap
 * lookup failures as IllegalMessagePropertyException. decodeContent removes style markers from
 * text, and matcherContent then splits the text into parallel text and emotion lists. For file
 * messages, uploadFile and downloadFile run the HTTP transfer, update httpStatusCode and
 * httpProgress, and notify IMessageProgressEvent listeners with 4100 on progress, 4101 on success
 * and 4102 on failure.
 */
package com.torretor.bmcore.model.im;

import android.text.TextUtils;

import com.torretor.bmcore.connection.BMSocket;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.badword.IBadWordManager;
import com.torretor.bmcore.manager.chat.IMessageManager;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.gif.IGifManager;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmcore.model.LoginInfo;
import com.torretor.bmcore.model.user.User;
import com.torretor.bmcore.protocol.message.BMMessage;
import com.torretor.bmcore.protocol.message.in.BMInMsg;
import com.torretor.bmcore.protocol.message.in.BMInMsgEnableVPM;
import com.torretor.bmcore.protocol.message.in.BMInMsgFile;
import com.torretor.bmcore.protocol.message.in.BMInMsgGetMic;
import com.torretor.bmcore.protocol.message.in.BMInMsgGetShowMeeting;
import com.torretor.bmcore.protocol.message.in.BMInMsgPriText;
import com.torretor.bmcore.protocol.message.in.BMInMsgPubText;
import com.torretor.bmcore.protocol.message.in.BMInMsgPutMic;
import com.torretor.bmcore.protocol.message.in.BMInMsgPutShowMeeting;
import com.torretor.bmcore.protocol.message.out.BMOutMsgFile;
import com.torretor.bmcore.protocol.message.out.BMOutMsgText;
import com.torretor.common.event.EventCenter;
import com.torretor.common.http.AsyncHttpRequest;
import com.torretor.common.http.AsyncHttpRequestHandler;
import com.torretor.common.http.HttpManager;
import com.torretor.common.util.log.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 聊天消息
 */
public class Message {
    //消息类型
    public static final int TEXT_TYPE = 0;
    /**
     * SYSTEM_PROMPT_TYPE is given to the mic and camera notices and to the plain-string
     * constructor. The file constructors map the four BMMessage file types onto the file constants
     * here.
     */
    public static final int SYSTEM_PROMPT_TYPE = 1;
    public static final int IMAGE_FILE_TYPE = 2;
    public static final int VOICE_FILE_TYPE = 3;
    public static final int VIDEO_FILE_TYPE = 4;
    public static final int PLAIN_FILE_TYPE = 5;

    /**
     * uploadFile and downloadFile set 1000 before the request starts. Their callbacks then
     * overwrite it with the response's own status code, so 200 after a transfer means the request
     * succeeded.
     */
    public static final int HTTP_STATUS_CODE_TRRANSFERRING = 1000;
    public static final int HTTP_STATUS_CODE_COMPLETE = 200;
    public static final int HTTP_STATUS_CODE_CANCEL = 1001;

    
    /**
     * True for system prompts, mic and camera notices and the invitation message. For every other
     * message it is copied from the protocol message.
     */
    private boolean isPub;//是否是公聊

    private int type;//消息类型
    private String content;//消息内容
    /**
     * Copied from parameter 2 (P7) of the file message, and written to the download log.
     */
    private int fileMsgSeq;         //文件消息序列号
    /**
     * Percent from 0 to 100, computed as bytesWritten * 100 / totalSize. downloadFile forces it to
     * 100 on success.
     */
    private float httpProgress;     //HTTP操作进度，包括上传、下载
    /**
     * Incoming files take this from the P4 file size. Outgoing files get it in uploadFile from the
     * local file length, cast to int.
     */
    private int fileBytes;          //文件大小
    private int httpStatusCode;     //Http状态码
    /**
     * Holds the "#rrggbb" part of the first "|C#rrggbb|" marker, or null when decodeContent found
     * none or was never run.
     */
    private String txtColor;//文字颜色
    private String txtFont;//文字字体
    /**
     * Same form as txtColor, but taken from the first "|B#rrggbb|" marker.
     */
    private String txtBgColor;
    /**
     * No constructor sets this; it is filled only through setSendTime.
     */
    private long sendTime;

    /**
     * Built by setFromUid. It stays null for uid 0.
     */
    private String fromIconUrl;
    private String fromNick;
    private int fromUid;//发送者
    private String toNick;
    private int toUid;//接收者

    private boolean isBold;//文字是否加粗

    private boolean isUnderline;
    private boolean isItalic;

    private int duration;           //语音时长

    private int status;             //聊天状态
    private long serverId;

    private String clickableString;//可点击的字符串

    /**
     * Has the form "vpm:<sender uid>" or "video:<sender uid>", and is set together with
     * clickableString.
     */
    private String clickOperation;//可点击字符串对应的操作

    /**
     * These two lists are parallel and are replaced by matcherContent. Entry i of gifList is the
     * emotion key that follows text i, or "" when none follows.
     */
    private List<String> texts = new ArrayList<>();
    private List<String> gifList = new ArrayList<>();

    /**
     * The protocol message this object was built from. uploadFile casts it to BMOutMsgFile and
     * downloadFile casts it to BMInMsgFile, so each may only be called on a message from the
     * matching file constructor.
     */
    private BMMessage bmMessage;
    /**
     * Handle to the HTTP request started most recently by uploadFile or downloadFile.
     */
    public AsyncHttpRequest request;

    private static String TAG = "Message";
    /**
     * Tcp消息
     * @param bmInMsg
     */
    public Message(BMInMsg bmInMsg) {
    }

    public boolean isPub() {
        return isPub;
    }

    public void setIsPub(boolean isPub) {
        this.isPub = isPub;
    }

    /**
     * 服务器给的隐私聊天邀请
     * @param vpm
     */
    public Message(BMInMsgEnableVPM vpm) throws IMessageManager.IllegalMessagePropertyException {
        // Shown as public text. The sender must be set before clickOperation is built below,
        // because that string reads fromUid.
        this.bmMessage = vpm;
        setIsPub(true);
        this.type = TEXT_TYPE;
        try {
            // setFromUid only looks the user up when the uid is non-zero. A failed lookup is
            // rethrown as IllegalMessagePropertyException, so every constructor has a single
            // exception type.
            setFromUid(vpm.P1.content);
        } catch (IUserManager.UserNotFoundException e) {
            throw new IMessageManager.IllegalMessagePropertyException("Illegal from userid.");
        }
        try {
            setToUid(vpm.P2.content);
        } catch (IUserManager.UserNotFoundException e) {
            throw new IMessageManager.IllegalMessagePropertyException("Illegal to userid.");
        }
        this.content = vpm.P3.content;
        this.clickableString = "Yes, I will.";
        this.clickOperation = "vpm:" + fromUid;
        // The invitation text can carry the same style markers as chat text, so it is decoded like
        // a public message.
        decodeContent(content);
    }

    /**
     * File消息
     * @param bmInMsgFile
     */
    public Message(BMInMsgFile bmInMsgFile, String fileUrl) throws IMessageManager.IllegalMessagePropertyException {
        this.bmMessage = bmInMsgFile;
        setIsPub(bmInMsgFile.isPub());

        // Any file type not listed here becomes PLAIN_FILE_TYPE.
        switch (bmInMsgFile.getMsgType()) {
            case BMMessage.VOICE_FILE_TYPE:
                setType(Message.VOICE_FILE_TYPE);
                break;

            case BMMessage.IMAGE_FILE_TYPE:
                setType(Message.IMAGE_FILE_TYPE);
                break;

            case BMMessage.VIDEO_FILE_TYPE:
                setType(Message.VIDEO_FILE_TYPE);
                break;

            default:
                setType(Message.PLAIN_FILE_TYPE);
                break;
        }

        // For a received file, content holds the local path that downloadFile writes to, not the
        // remote location.
        this.content = fileUrl;
        try {
            setFromUid(bmInMsgFile.getSendUid());
        } catch (IUserManager.UserNotFoundException e) {
            throw new IMessageManager.IllegalMessagePropertyException("Illegal from userid.");
        }
        try {
            setToUid(bmInMsgFile.getTargetUid());
        } catch (IUserManager.UserNotFoundException e) {
            throw new IMessageManager.IllegalMessagePropertyException("Illegal to userid.");
        }

        // Sequence, size and duration come straight from the protocol fields. Duration is the
        // voice length.
        setFileMsgSeq(bmInMsgFile.getP7Parameter2());
        setFileBytes(bmInMsgFile.getP4FileSize());
        setDuration(bmInMsgFile.getP5Duration());
    }

    /**
     * Voice消息
     * @param inMsgGetMic
     */
    public Message(BMInMsgGetMic inMsgGetMic) throws IMessageManager.IllegalMessagePropertyException {
        this.bmMessage = inMsgGetMic;
        setIsPub(true);

        // Mic notices come from the sender to nobody, and their fixed text is not decoded.
        this.type = SYSTEM_PROMPT_TYPE;
        try {
            setFromUid(inMsgGetMic.P1.content);
        } catch (IUserManager.UserNotFoundException e) {
            throw new IMessageManager.IllegalMessagePropertyException("Illegal from userid.");
        }
        try {
            // setToUid(0) skips the user lookup, so this catch cannot fire for a receiver of 0.
            setToUid(0);
        } catch (IUserManager.UserNotFoundException e) {
            throw new IMessageManager.IllegalMessagePropertyException("Illegal to userid.");
        }
        this.content = " is talking";//正在说话
    }

    /**
     * Video Gshow消息
     * @param inMsgGshow
     */
    public Message(BMInMsgGetShowMeeting inMsgGshow) throws IMessageManager.IllegalMessagePropertyException {
        this.bmMessage = inMsgGshow;
        setIsPub(true);

        // Camera notices follow the same pattern as the mic notice: public, system prompt,
        // receiver 0.
        type = SYSTEM_PROMPT_TYPE;
        try {
            setFromUid(inMsgGshow.P1.content);
        } catch (IUserManager.UserNotFoundException e) {
            throw new IMessageManager.IllegalMessagePropertyException("Illegal from userid.");
        }
        try {
            setToUid(0);
        } catch (IUserManager.UserNotFoundException e) {
            throw new IMessageManager.IllegalMessagePropertyException("Illegal to userid.");
        }
        content = "is shooting";//正在拍摄
    }

    /**
     * 收到私聊消息
     * @param inMsgPriText
     */
    public Message(BMInMsgPriText inMsgPriText) throws IMessageManager.IllegalMessagePropertyException {
        this.bmMessage = inMsgPriText;
        setIsPub(inMsgPriText.isPub());
        this.type = TEXT_TYPE;
        try {
            setFromUid(inMsgPriText.P1.content);
        } catch (IUserManager.UserNotFoundException e) {
            throw new IMessageManager.IllegalMessagePropertyException("Illegal from userid.");
        }
        try {
            setToUid(inMsgPriText.P2.content);
        } catch (IUserManager.UserNotFoundException e) {
            throw new IMessageManager.IllegalMessagePropertyException("Illegal to userid.");
        }
        this.content = inMsgPriText.P3.content;

        if (ManagerProxy.getManager(IConfigManager.class).getChatConfig().getPrivatecamRequestMessage().equals(this.content)) {
            this.content = "Can I access your webcam?";//能开启你的摄像头吗
            this.clickableString = "Yes, I accept.";
            this.clickOperation = "video:" + fromUid;
        } else if (ManagerProxy.getManager(IConfigManager.class).getChatConfig().getPrivatecamAcceptMessage().equals(this.content)) {
            this.content= "I agree to open webcam to you.";//同意视频
            // The sender granted my request: PmListFragment now asks for its webcam directly.
            ManagerProxy.getManager(IUserManager.class).getUserMsg(fromUid).setVideoAllowed(true);
        } else {
            // Only ordinary private text is decoded for markers and emotions.
            decodeContent(this.content);
        }
    }

    /**
     * 收到公聊消息
     * @param inMsgPubText
     */
    public Message(BMInMsgPubText inMsgPubText) throws IMessageManager.IllegalMessagePropertyException {
        this.bmMessage = inMsgPubText;
        setIsPub(inMsgPubText.isPub());
        this.type = TEXT_TYPE;
        try {
            setFromUid(inMsgPubText.P1.content);
        } catch (IUserManager.UserNotFoundException e) {
            throw new IMessageManager.IllegalMessagePropertyException("Illegal from userid.");
        }
        try {
            setToUid(inMsgPubText.P2.content);
        } catch (IUserManager.UserNotFoundException e) {
            throw new IMessageManager.IllegalMessagePropertyException("Illegal to userid.");
        }
        this.content = inMsgPubText.P3.content;

        // Public text is always decoded, with no webcam check.
        decodeContent(this.content);
    }

    /**
     * Video Putmic消息
     * @param inMsgPutmic
     */
    public Message(BMInMsgPutMic inMsgPutmic) throws IMessageManager.IllegalMessagePropertyException {
        this.bmMessage = inMsgPutmic;
        setIsPub(true);
        // Mic release notice, built the same way as the mic notice.
        this.type = SYSTEM_PROMPT_TYPE;
        try {
            setFromUid(inMsgPutmic.P1.content);
        } catch (IUserManager.UserNotFoundException e) {
            throw new IMessageManager.IllegalMessagePropertyException("Illegal from userid.");
        }
        try {
            setToUid(0);
        } catch (IUserManager.UserNotFoundException e) {
            throw new IMessageManager.IllegalMessagePropertyException("Illegal to userid.");
        }
        this.content = " released the mic";
    }

    /**
     * Gshow机制下释放摄像头
     * @param bmInMsgPutShowMeeting
     */
    public Message(BMInMsgPutShowMeeting bmInMsgPutShowMeeting) throws IMessageManager.IllegalMessagePropertyException {
        this.bmMessage = bmInMsgPutShowMeeting;
        // Camera release notice, built the same way as the camera notice.
        setIsPub(true);
        this.type = SYSTEM_PROMPT_TYPE;
        try {
            setFromUid(bmInMsgPutShowMeeting.P1.content);
        } catch (IUserManager.UserNotFoundException e) {
            throw new IMessageManager.IllegalMessagePropertyException("Illegal from userid.");
        }
        try {
            setToUid(0);
        } catch (IUserManager.UserNotFoundException e) {
            throw new IMessageManager.IllegalMessagePropertyException("Illegal to userid.");
        }
        this.content = "released the camera";
    }

    /**
     * 发送File消息
     */
    public Message(BMOutMsgFile bmOutMsg, String fileUrl) throws IMessageManager.IllegalMessagePropertyException {
        // fileBytes is not set here. uploadFile fills it from the file length once the upload
        // starts.
        this.bmMessage = bmOutMsg;

        try {
            setFromUid(bmOutMsg.getP1MyUidInRoom());
        } catch (IUserManager.UserNotFoundException e) {
            throw new IMessageManager.IllegalMessagePropertyException("Illegal from userid.");
        }

        try {
            setToUid(bmOutMsg.getP2TargetUidInRoom());
        } catch (IUserManager.UserNotFoundException e) {
            throw new IMessageManager.IllegalMessagePropertyException("Illegal to userid.");
        }

        setIsPub(bmOutMsg.isPub());

        switch (bmOutMsg.getP3MessageType()) {
            case BMMessage.VOICE_FILE_TYPE:
                this.type = Message.VOICE_FILE_TYPE;
                break;

            case BMMessage.IMAGE_FILE_TYPE:
                this.type = Message.IMAGE_FILE_TYPE;
                break;

            case BMMessage.VIDEO_FILE_TYPE:
                this.type = Message.VIDEO_FILE_TYPE;
                break;

            default:
                // Outgoing types not listed above are shown as images. The incoming file
                // constructor falls back to PLAIN_FILE_TYPE instead.
                this.type = Message.IMAGE_FILE_TYPE;
                break;
        }

        // For an outgoing file, content is the local path that uploadFile reads and uploads.
        this.content = fileUrl;
        setFileMsgSeq(bmOutMsg.getP7Parameter2());
        setDuration(bmOutMsg.getP5Duration());
    }

    /**
     * 发送文字消息
     * @param bmOutMsg
     */
    public Message(BMOutMsgText bmOutMsg) throws IMessageManager.IllegalMessagePropertyException {

        this.bmMessage = bmOutMsg;

        setIsPub(bmOutMsg.isPub());

        try {
            setFromUid(bmOutMsg.P1.content);
        } catch (IUserManager.UserNotFoundException e) {
            throw new IMessageManager.IllegalMessagePropertyException("Illegal from userid.");
        }
        try {
            setToUid((bmOutMsg.P2.content));
        } catch (IUserManager.UserNotFoundException e) {
            throw new IMessageManager.IllegalMessagePropertyException("Illegal to userid.");
        }
        this.content = bmOutMsg.P3.content;
        this.type = TEXT_TYPE;
        // Public outgoing text is always decoded. Private text is first checked against the webcam
        // control strings, as for incoming private text. Outgoing versions get no clickable action
        // and do not change the receiver's video flag.
        if (this.isPub) {
            decodeContent(this.content);
        } else {
            if (ManagerProxy.getManager(IConfigManager.class).getChatConfig().getPrivatecamRequestMessage().equals(this.content)) {
                this.content = "Can I access your webcam?";
            } else if (ManagerProxy.getManager(IConfigManager.class).getChatConfig().getPrivatecamAcceptMessage().equals(this.content)) {
                this.content= "I agree to open webcam to you.";
            } else {
                decodeContent(this.content);
            }
        }
    }

    /**
     * 系统设置时的公共消息，比如下麦、上麦、管理员回复等消息
     */
    public Message(String content) throws IMessageManager.IllegalMessagePropertyException {
        // System notice from uid 0 to uid 0, so neither lookup runs. bmMessage stays null, which
        // makes uploadFile return at once. The text is kept as given, without decoding.
        setIsPub(true);
        this.type = SYSTEM_PROMPT_TYPE;
        try {
            setFromUid(0);
        } catch (IUserManager.UserNotFoundException e) {
            throw new IMessageManager.IllegalMessagePropertyException("Illegal from userid.");
        }
        try {
            setToUid(0);
        } catch (IUserManager.UserNotFoundException e) {
            throw new IMessageManager.IllegalMessagePropertyException("Illegal to userid.");
        }
        this.content = content;
    }

    public String getClickableString() {
        return clickableString;
    }

    public String getClickOperation() {
        return clickOperation;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getFileMsgSeq() {
        return fileMsgSeq;
    }

    public void setFileMsgSeq(int fileMsgSeq) {
        this.fileMsgSeq = fileMsgSeq;
    }

    public float getHttpProgress() {
        return httpProgress;
    }

    public void setHttpProgress(float progress) {
        this.httpProgress = progress;
    }

    public int getFileBytes() {
        return fileBytes;
    }

    public void setFileBytes(int fileBytes) {
        this.fileBytes = fileBytes;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    public void setFromUid(int uid) throws IUserManager.UserNotFoundException {
        this.fromUid = uid;
        if (fromUid != 0) {
            User user = ManagerProxy.getManager(IUserManager.class).getUser(fromUid);
            final int userIcon = user.getUserIcon();
            final String hostName = ManagerProxy.getManager(IConfigManager.class).getChatConfig().getMainSiteUrl().toString();
            final String headBasePath = ManagerProxy.getManager(IConfigManager.class).getChatConfig().getHeadImagePath();
            final String defFacePath = ManagerProxy.getManager(IConfigManager.class).getChatConfig().getUserDefHeadImagePath();
            if (userIcon <= ManagerProxy.getManager(IConfigManager.class).getChatConfig().getMaxHeadPicNum()) {
                this.fromIconUrl = hostName + "/" + headBasePath + "/" + userIcon + ".gif";
            } else {
                StringBuilder imageUrlString = new StringBuilder();
                imageUrlString.append("http://");
                imageUrlString.append(ManagerProxy.getManager(IConfigManager.class).getBmServerName());
                imageUrlString.append(defFacePath);
                imageUrlString.append(userIcon);
                imageUrlString.append(".gif");
                this.fromIconUrl = imageUrlString.toString();
            }

            this.fromNick = user.getNick();
        }
    }

    public int getFromUid() {
        return fromUid;
    }

    public String getFromIconUrl() {
        return fromIconUrl;
    }

    public String getFromNick() {
        return fromNick;
    }

    public void setToUid(int uid) throws IUserManager.UserNotFoundException {
        // Uid 0 means no single receiver, and toNick then stays null.
        this.toUid = uid;
        if (toUid != 0) {
            User user = ManagerProxy.getManager(IUserManager.class).getUser(toUid);
            this.toNick = user.getNick();
        }
    }

    public int getToUid() {
        return toUid;
    }

    public String getToNick() {
        return toNick;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isBold() {
        return isBold;
    }

    public boolean isUnderline() {
        return isUnderline;
    }

    public boolean isItalic() {
        return isItalic;
    }

    public String getTxtColor() {
        // Returns null when no colour marker was decoded.
        if (txtColor != null) {
            return txtColor;
        }
        return null;
    }

    public String getTxtFont() {
        if (txtFont != null) {
            return txtFont;
        }
        return null;
    }

    public String getTxtBgColor() {
        if (txtBgColor != null) {
            return txtBgColor;
        }
        return null;
    }

    public void setTxtBgColor(String txtBgColor) {
        this.txtBgColor = txtBgColor;
    }

    public void setBold(boolean isBold) {
        this.isBold = isBold;
    }

    public void setUnderline(boolean isUnderline) {
        this.isUnderline = isUnderline;
    }

    public void setItalic(boolean isItalic) {
        this.isItalic = isItalic;
    }

    public void setTxtColor(String txtColor) {
        this.txtColor = txtColor;
    }

    public void setTxtFont(String txtFont) {
        this.txtFont = txtFont;
    }

    public List<String> getTextList() {
        // Returns the live list, which matcherContent replaces with a new one on each decode.
        return texts;
    }

    public void setTextList(List<String> texts) {
        this.texts = texts;
    }

    public List<String> getGifList() {
        return gifList;
    }

    public void setGifList(List<String> gifList) {
        this.gifList = gifList;
    }

    //解码content中的标记
    private void decodeContent(String c) {
        // Each style is applied only when both its open and close markers are present, and only
        // the first pair is removed with replaceFirst. Example: "!#U#!hi!#/U#!" becomes "hi" with
        // underline on. The markers contain no regex metacharacters, so replaceFirst matches them
        // literally.
        isBold = false;
        isItalic = false;
        isUnderline = false;
        //下划线U标记分析
        if (c.contains("!#U#!") && c.contains("!#/U#!")) {
            c = c.replaceFirst("!#U#!", "");
            c = c.replaceFirst("!#/U#!", "");
            setUnderline(true);
        } else {
            setUnderline(false);
        }
        //斜体标记分析
        if (c.contains("!#I#!") && c.contains("!#/I#!")) {
            c = c.replaceFirst("!#I#!", "");
            c = c.replaceFirst("!#/I#!", "");
            setItalic(true);
        } else {
            setItalic(false);
        }
        //粗体标记分析
        if (c.contains("!#B#!") && c.contains("!#/B#!")) {
            c = c.replaceFirst("!#B#!", "");
            c = c.replaceFirst("!#/B#!", "");
            setBold(true);
        } else {
            setBold(false);
        }
        //消息颜色分析
        //找到所有匹配项
        String regxColor = "(\\|C#[a-fA-F0-9]{6}\\|)";
        Pattern patternColor = Pattern.compile(regxColor);
        Matcher matcherColor = patternColor.matcher(c);
        ArrayList<String> arrColor = new ArrayList();
        // The matcher was built on the string as it was before this loop, so reassigning c does
        // not disturb the search. replace removes every identical copy of the marker, not just the
        // one found.
        while (matcherColor.find()) {
            String str = matcherColor.group();
            arrColor.add(str);
            //去除匹配项
            c = c.replace(str, "");
        }
        //取第一个匹配项
        if (arrColor.size() > 0) {
            // In "|C#1a2b3c|", characters 2 to 8 are "#1a2b3c", which is the value stored.
            setTxtColor(arrColor.get(0).substring(2, 9));
        } else {
            setTxtColor(null);
        }
        //消息背颜色分析
        //找到所有匹配项
        String regxBgColor = "(\\|B#[a-fA-F0-9]{6}\\|)";
        Pattern patternBgColor = Pattern.compile(regxBgColor);
        Matcher matcherBgColor = patternBgColor.matcher(c);
        ArrayList<String> arrBgColor = new ArrayList();
        while (matcherBgColor.find()) {
            String str = matcherBgColor.group();
            arrBgColor.add(str);
            //去除匹配项
            c = c.replace(str, "");
        }
        //取第一个匹配项
        if (arrBgColor.size() > 0) {
            setTxtBgColor(arrBgColor.get(0).substring(2, 9));
        } else {
            setTxtBgColor(null);
        }
        //字体分析
        //找到所有匹配项
        String regxFont = "(\\|F[a-zA-Z\\s]*\\|)";
        Pattern patternFont = Pattern.compile(regxFont);
        Matcher matcherFont = patternFont.matcher(c);
        ArrayList<String> arrFont = new ArrayList();
        while (matcherFont.find()) {
            String str = matcherFont.group();
            arrFont.add(str);
            //去除匹配项
            c = c.replace(str, "");
        }
        //取第一个匹配项
        if (arrFont.size() > 0) {
            setTxtFont(arrFont.get(0).replace("|", "").replaceFirst("F", ""));
        } else {
            setTxtFont(null);
        }
        //表情分析
        setContent(matcherContent(c));
    }

    /**
     * Replaces each bad word with the replacement the manager gives for it. It then splits the
     * text at three nested levels: [..] groups, then {..} groups, then bare emotion keys. It
     * builds equal-length textList and gifList, because every add is paired. Example with ":)" as
     * a key: "hi :) [x] bye" gives texts ["hi ", " x bye", ""] and gifs [":)", "", ""], and the
     * method returns "hi :) x bye".
     */
    private String matcherContent(String content) {
        //替换敏感词
        for (String badword : ManagerProxy.getManager(IBadWordManager.class).getBadwords()) {
            content = content.replace(badword, ManagerProxy.getManager(IBadWordManager.class).getReplacement(badword));
        }
        List<String> textList = new ArrayList<>();
        List<String> gifList = new ArrayList<>();

        Pattern bracketPattern = Pattern.compile("(\\[.*?\\])");
        Pattern bracesPattern = Pattern.compile("(\\{.*?\\})");
        Pattern emotionPattern = Pattern.compile(ManagerProxy.getManager(IGifManager.class).getEmotionKeysPattern());
        String[] brackets = bracketPattern.split(content, -1);

        List<String> bracketList = new ArrayList<>();
        List<String> braceList = new ArrayList<>();
        List<String> emotionList = new ArrayList<>();

        // bracketList holds the inner text of each [..] group in order. Group i sits between
        // bracket pieces i and i+1.
        Matcher bracketMatcher = bracketPattern.matcher(content);

        while (bracketMatcher.find()) {
            bracketList.add(bracketMatcher.group().replace("[", "").replace("]", ""));
        }

        String str = "";

        for (int i = 0; i < brackets.length; i++) {
            Matcher braceMatcher = bracesPattern.matcher(brackets[i]);
            String[] braces = bracesPattern.split(brackets[i], -1);

            // braceList and emotionList are reused for every piece. They are cleared so their
            // indices match the current split only.
            if (!braceList.isEmpty()) {
                braceList.clear();
            }

            while (braceMatcher.find()) {
                braceList.add(braceMatcher.group());
            }

            for (int j = 0; j < braces.length; j++) {
                Matcher emotionMatcher = emotionPattern.matcher(braces[j]);
                // Limit -1 keeps trailing empty pieces, so there is always one piece more than
                // there are emotion keys, and the loop below pairs every key.
                String[] emotion = emotionPattern.split(braces[j], -1);

                if (!emotionList.isEmpty()) {
                    emotionList.clear();
                }

                while (emotionMatcher.find()) {
                    emotionList.add(emotionMatcher.group());
                }

                for (int k = 0; k < emotion.length; k++) {
                    str += emotion[k];
                    // A piece with no emotion key is flushed as its own text entry, paired with
                    // "".
                    if (emotionList.size() == 0) {
                        gifList.add("");
                        textList.add(str);
                        str = "";
                    } else {
                        // The piece before key k is paired with key k. The last piece, where k
                        // equals the key count, stays in str so that it joins the text that
                        // follows.
                        if (k < emotionList.size()) {
                            gifList.add(emotionList.get(k));
                            textList.add(str);
                            str = "";
                        }
                    }
                }

                // Brace group j sits between brace pieces j and j+1. It becomes an emotion only
                // when its whole inner text matches a key. Otherwise it is kept literally, braces
                // included.
                if (j < braceList.size()) {
                    String temp = braceList.get(j).replace("{", "");
                    temp = temp.replace("}", "");
                    if (emotionPattern.matcher(temp).matches()) {
                        gifList.add(temp);
                        textList.add(str);
                        str = "";
                    } else {
                        str += braceList.get(j);
                    }
                }
            }

            if (i < bracketList.size()) {
                // Bracket content is always kept as plain text with its brackets removed and any
                // "|" dropped. It is never treated as an emotion.
                str += bracketList.get(i).replace("|", "");
            }
            // After the last bracket piece, whatever text is left is flushed with an empty gif, so
            // the lists end on a text entry.
            if (i == brackets.length - 1) {
                textList.add(str);
                gifList.add("");
            }
        }

        int size = 0;
        if (textList.size() > gifList.size()) {
            size = textList.size();
        } else {
            size = gifList.size();
        }

        String con ="";

        // The result interleaves text i and then gif i, so emotion keys stay in content as their
        // raw key text.
        for (int i = 0; i < size; i++) {
            if (i < textList.size()) {
                con += textList.get(i);
            }
            if (i < gifList.size()) {
                con += gifList.get(i);
            }
        }
        setTextList(textList);

        setGifList(gifList);

        return con;
    }

    public void uploadFile() {
        // Without a protocol message there is nothing to upload. A message from any constructor
        // other than the outgoing file one fails the cast below.
        if (bmMessage == null) return;
        BMOutMsgFile bmOutMsgFile = (BMOutMsgFile) bmMessage;

        File upFile = new File(content);
        // The file size goes both into the protocol message (P4) and into fileBytes. A file of 2
        // GB or more would overflow the int cast.
        bmOutMsgFile.setP4MessageSize((int) upFile.length());
        setFileBytes((int) upFile.length());

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("iFromUgid", String.valueOf(LoginInfo.getInstance().getUid()));
        int toUgid = 0;
        try {
            // The receiver's ugid is only looked up for a positive uid. A failed lookup is logged
            // and the request is sent with 0.
            if (toUid > 0) {
                IUserManager userManager = ManagerProxy.getManager(IUserManager.class);
                User toUser = userManager.getUser(toUid);
                toUgid = toUser.getUgId();
            }
        } catch (IUserManager.UserNotFoundException e) {
            e.printStackTrace();
        }
        params.put("iToUgid", String.valueOf(toUgid));
        params.put("iFrom", String.valueOf(bmOutMsgFile.getP1MyUidInRoom()));
        params.put("iTo", String.valueOf(bmOutMsgFile.getP2TargetUidInRoom()));
        params.put("iRoomID", String.valueOf(ManagerProxy.getManager(IChatRoomManager.class).getCurrentRoomId()));
        params.put("iType", String.valueOf(bmOutMsgFile.getP3MessageType()));
        params.put("iParam1", String.valueOf(bmOutMsgFile.getP6Parameter1()));
        params.put("iParam2", String.valueOf(bmOutMsgFile.getP7Parameter2()));
        params.put("sCredential", LoginInfo.getInstance().getWarrant());
        // The file name is the part after the last "/". With no slash, lastIndexOf returns -1 and
        // the whole path is used.
        String fileName = content.substring(content.lastIndexOf("/") + 1, content.length());
        params.put("sFilename", fileName);

        String requestUrl = ManagerProxy.getManager(IConfigManager.class).getChatConfig().getMsgUploadUrl();

        setHttpStatusCode(HTTP_STATUS_CODE_TRRANSFERRING);

        request = HttpManager.post(requestUrl, "sFiledata", upFile, "image/*", fileName, null,
                params, new AsyncHttpRequestHandler() {

                    @Override
                    public void onSuccess(AsyncHttpRequest request) {
                        LogUtils.i(TAG, "Successfully upload file.");
                        setHttpStatusCode(request.getStatusCode());
                        // Listeners hear of success before the token is parsed, so 4101 means only
                        // that the HTTP upload finished.
                        EventCenter.notifyEvent(IMessageProgressEvent.class, 4101, Message.this);

                        String responseData = new String(request.getResponseData());
                        if (!TextUtils.isEmpty(responseData) && responseData.contains("<URL>")) {
                            // The token is read from the last "<URL>" up to the first "</URL>",
                            // and 5 is the length of "<URL>". Example: "<R><URL>abc</URL></R>"
                            // gives start 3, end 11 and token "abc".
                            int start = responseData.lastIndexOf("<URL>");
                            int end = responseData.indexOf("</URL>");
                            String fileToken = responseData.substring(start + 5, end);
                            LogUtils.d(TAG, "Got file token = " + fileToken);
                            bmOutMsgFile.setP9FileToken(fileToken);

                            //通过tcp发送文件消息
                            BMSocket.getInstance().sendRequest(bmOutMsgFile);
                        }
                    }


                    @Override
                    public void onFailure(AsyncHttpRequest request, Throwable error) {
                        LogUtils.e(TAG, "Failed to upload file. Exception: " + error);

                        setHttpStatusCode(request.getStatusCode());
                        EventCenter.notifyEvent(IMessageProgressEvent.class, 4102, Message.this);
                    }

                    @Override
                    public void onProgress(AsyncHttpRequest request, int bytesWritten, int totalSize) {
                        LogUtils.v(TAG, "Uploading %d of %d bytes", bytesWritten, totalSize);
                        super.onProgress(request, bytesWritten, totalSize);
                        // Example: 512 of 2048 bytes gives 25.0. If totalSize is 0, the float
                        // division yields Infinity or NaN rather than throwing.
                        float progress = bytesWritten * 100.0f / totalSize;
                        setHttpProgress(progress);
                        EventCenter.notifyEvent(IMessageProgressEvent.class, 4100, Message.this);
                    }
                });
    }


    /**
     * Filled with the download base URL, the sender's ugid (0 once the sender is no longer known),
     * the file token and the login credential.
     */
    private static final String DOWNLOAD_URL_FORMAT = "%s?iUgid=%d&sURL=%s&sCredential=%s";

    public void downloadFile() {
        // Valid only for a message built from an incoming file, since any other bmMessage fails
        // this cast.
        BMInMsgFile file = (BMInMsgFile) bmMessage;

        User fromUser = null;
        try {
            fromUser = ManagerProxy.getManager(IUserManager.class).getUser(fromUid);
        } catch (IUserManager.UserNotFoundException e) {
            e.printStackTrace();
        }

        // The ugid fills the %d slot, so it must stay an int. The file token and credential are
        // inserted as they are, without URL encoding.
        String downloadUrl = String.format(DOWNLOAD_URL_FORMAT, ManagerProxy.getManager(IConfigManager.class).getChatConfig().getMsgDownloadUrl(), fromUser == null ? 0 : fromUser.getUgId(), file.getFileToken(), LoginInfo.getInstance().getWarrant());

        setHttpStatusCode(HTTP_STATUS_CODE_TRRANSFERRING);

        // The response body is written to the local path held in content.
        request = HttpManager.get(downloadUrl, content, new AsyncHttpRequestHandler() {
            @Override
            public void onSuccess(AsyncHttpRequest request) {
                LogUtils.d(TAG, "Download file to %s, fileSeq: %d", content, getFileMsgSeq());
                setHttpStatusCode(request.getStatusCode());
                // Progress is forced to 100 here because throttled progress reports may have
                // skipped the final chunk.
                setHttpProgress(100);
                EventCenter.notifyEvent(IMessageProgressEvent.class, 4101, Message.this);
            }

            @Override
            public void onFailure(AsyncHttpRequest request, Throwable error) {
                LogUtils.e(TAG, "Failed to download file. Http status code: %d", request.getStatusCode());

                setHttpStatusCode(request.getStatusCode());
                EventCenter.notifyEvent(IMessageProgressEvent.class, 4102, Message.this);
            }

            @Override
            public void onProgress(AsyncHttpRequest request, int bytesWritten, int totalSize) {
                super.onProgress(request, bytesWritten, totalSize);

                float progress = bytesWritten * 100.0f / totalSize;
                // 进度每增加 5 - 10 % 通知一次
                if (progress - getHttpProgress() > (5 + 5 * Math.random())) {
                    setHttpProgress(progress);
                    EventCenter.notifyEvent(IMessageProgressEvent.class, 4100, Message.this);
                }
            }
        });
    }

    /**
     * Leaves out style, file and progress fields, and prints content without quotes.
     */
    public String toString() {

        return "Message{" +
                "toUid=" + toUid +
                ", fromUid=" + fromUid +
                ", fromNick='" + fromNick + '\'' +
                ", toNick='" + toNick + '\'' +
                ", type=" + type +
                ", content=" + content  +
                '}';
    }
}
