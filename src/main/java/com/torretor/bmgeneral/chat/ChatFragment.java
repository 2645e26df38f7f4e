/*
 * Drives the public chat tab of ChattingActivity: it swaps between a message pane and a user-list
 * pane, sends typed text to the current target, and manages an emoticon panel and a "more" menu
 * that both pop up over the input area. createView builds every widget through the init methods
 * before any listener can touch them, and addEvents registers room, message, user and download
 * listeners with EventCenter, whose callbacks feed the two list adapters and refresh the header.
 * onResume starts a five-second banner loop and onPause stops it. The flags isKeyboard and
 * isEmoticons, together with chatCover's visibility, track which bottom panel is open, and every
 * handler that opens or closes a panel has to keep them in step.
 */
package com.torretor.bmgeneral.chat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.chat.IMessageManager;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.gif.IGifManager;
import com.torretor.bmcore.manager.room.IChatRoomEvent;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.manager.tools.IToolsManager;
import com.torretor.bmcore.manager.translation.ITranslationManager;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmcore.manager.voice.IVoiceManager;
import com.torretor.bmcore.model.GifBean;
import com.torretor.bmcore.model.download.IDownloadEvent;
import com.torretor.bmcore.model.im.IMessageEvent;
import com.torretor.bmcore.model.im.Message;
import com.torretor.bmcore.model.room.ChatRoom;
import com.torretor.bmcore.model.user.IUserEvent;
import com.torretor.bmcore.model.user.User;
import com.torretor.bmcore.protocol.message.in.BMInMsgError;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.chat.adapter.ChatListAdapter;
import com.torretor.bmgeneral.chat.adapter.EmoticonsGridAdapter;
import com.torretor.bmgeneral.chat.adapter.EmoticonsPagerAdapter;
import com.torretor.bmgeneral.chat.adapter.UserListAdapter;
import com.torretor.bmgeneral.chat.widget.ChatMenuMorePopupWindow;
import com.torretor.bmgeneral.util.NavigationUtils;
import com.torretor.common.event.EventCenter;
import com.torretor.common.util.ImeUtils;
import com.torretor.common.util.ToolsConfig;
import com.torretor.common.util.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Also receives emoticon taps from the grid adapter through keyClickedIndex, which writes the
 * tapped code into the edit box.
 */
public class ChatFragment extends TabHostStatusFragment implements EmoticonsGridAdapter.KeyClickListener {

    private static final String TAG = "ChatFragment";
    /**
     * Delay in milliseconds between banner updates; onResume uses it for the first run and the
     * runnable reposts itself with it.
     */
    private final int bannerTimer = 5000;
    private View.OnClickListener chatClickListener = new ButtonListener();
    private RelativeLayout rootLayout;
    private ChattingActivity activity;
    /**
     * Spacer whose height changeKeyboardHeight sets to the popup height; it is made visible
     * whenever the emoticon or more popup opens and hidden when they close.
     */
    private LinearLayout chatCover;
    private ListView chatList;
    /**
     * Created empty and read only once, to give the user-list title its first count of 0; the live
     * user data lives in userAdapter.
     */
    private List<User> userList = new ArrayList<User>();
    /**
     * Static, so it outlives a fragment instance; createView nulls it so the next build makes a
     * popup tied to the new fragment, and isPopupWindow can read it without an instance.
     */
    private static ChatMenuMorePopupWindow morePopupWindow;

    private ImageButton btnMusic, videoMeetingBtn;
    private EditText chatEdit;
    private ImageView imgEmoticonKeyboard;

    private TextView tvRoomName, allUser, sysMsgBanner, backToRoom;
    private TextView userTitle;

    // For EmoticonPanel
    private static PopupWindow popupWindow;
    /**
     * Emoticon panel layout, inflated once in initChatContentLayout; enableEmotionPopupView wires
     * its pager, send button and page label and wraps it in popupWindow.
     */
    private View popupView, btnMore;
    private ViewPager pagerEmotions;
    private Button btnPostEmoticon;
    private EmoticonsPagerAdapter emotionsAdapter;
    private TextView tvPagesIndicator;

    /**
     * Height in pixels shared by the emoticon popup, the more popup and chatCover.
     */
    private int keyboardHeight;

    private LinearLayout chatContentLayout, chatUserLayout;
    private ListView chatUserList;
    public ChatListAdapter chatMsgAdapter;
    private UserListAdapter userAdapter;
    private LinearLayout llbackToChat;

    /**
     * Counts banner ticks; odd values show the room topic and even values the talking users.
     */
    private int bannerIdx = 0;
    Handler bannerHandler = new Handler();

    /**
     * Set by the first emoticon-button tap, which also hides the tab bar, and cleared by a tap on
     * a message row.
     */
    private boolean isKeyboard = false;
    /**
     * True while the emoticon popup should be open; the emoticon button toggles it, and a row tap
     * or an edit-box touch clears it.
     */
    private boolean isEmoticons = false;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout root's params are not resolved against container.
        View view = inflater.inflate(R.layout.fragment_chat, null);
        activity  = (ChattingActivity)getActivity();
        // The "more" popup acts on the fragment that built it (Clear empties its list), so a new
        // Chat tab builds its own.
        morePopupWindow = null;

        initChatContentLayout(inflater, view);
        initChatUserLayout(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        LogUtils.d(TAG, "ChagFragment onResume()");

        // Opening the chat tab counts as reading public messages, so the unread counter is zeroed
        // and the activity's static badge view is hidden.
        ManagerProxy.getManager(IMessageManager.class).setPubUnreadCount(0);
        ChattingActivity.tvMsgCountPub.setVisibility(View.GONE);

        if (ManagerProxy.getManager(IChatRoomManager.class).getCurrentChatRoom()!=null ) {
            updateRoomProperties();
        }
        // Only the visible pane is reloaded; the video follows the chat pane and is hidden while
        // the user list is shown.
        if (chatContentLayout.getVisibility() == View.VISIBLE) {
            chatMsgAdapter.addAllMessage(0);
            chatMsgAdapter.notifyDataSetChanged();
            activity.showVideo();
        } else {
            userAdapter.reInitUserData();
            userAdapter.notifyDataSetChanged();
            activity.hideVideo();
        }
        // Each call queues another self-repeating chain, so it must stay paired with the
        // removeCallbacks in onPause.
        bannerHandler.postDelayed(updateSysMsgBanner, bannerTimer);

        // The activated state is what the music button's click handler reads to choose between
        // stopping and picking a file, so it is reset from the voice manager on every resume.
        btnMusic.setActivated(ManagerProxy.getManager(IVoiceManager.class).isPlayingLocalMusic());
    }

    @Override
    public void onPause() {
        LogUtils.d(TAG, "ChagFragment onPause()");
        super.onPause();

        //更新广播
        bannerHandler.removeCallbacks(updateSysMsgBanner);
    }


    /**
     * Builds the chat pane in this order: header, banner, message list, input bar and emoticon
     * toggle, then sizes chatCover and builds the emoticon popup.
     */
    private void initChatContentLayout(LayoutInflater inflater, View view) {
        rootLayout = (RelativeLayout)(view.findViewById(R.id.chat_layout));
        chatCover  = (LinearLayout)view.findViewById(R.id.footer_for_chat);

        popupView = inflater.inflate(R.layout.emoticons_popup, null);

        // 软键盘高度
        keyboardHeight = (ChattingActivity.screenHeight / 5) * 2;

        // 设置聊天窗口主题色
        view.findViewById(R.id.chat_title_layout).setBackgroundColor(
                ManagerProxy.getManager(IConfigManager.class).getChatConfig().getAppBgColor());

        // 公共聊天窗口
        chatContentLayout = (LinearLayout)view.findViewById(R.id.chat_content_layout);

        initHeader(inflater, view);
        // 初始化系统公告板
        initSystemBanner(inflater, view);
        // 初始化消息列表
        initChatList(inflater, view);
        // 初始化输入栏
        initInputBar(inflater, view);

        initKeyboard(inflater, view);

        // keyboardHeight is two fifths of the screen height, dividing first, e.g. 1920 gives 384 *
        // 2 = 768 and 1000 gives 400; it must be set before this call and before
        // enableEmotionPopupView, which sizes the popup with it.
        this.changeKeyboardHeight(keyboardHeight);
        // 表情框初始化
        enableEmotionPopupView();

        // This runs last because it touches tvRoomName, chatEdit, imgEmoticonKeyboard and
        // videoMeetingBtn, which the init calls above create. With no room yet, onEnterRoom draws
        // the room once it is set.
        if (ManagerProxy.getManager(IChatRoomManager.class).getCurrentChatRoom() != null) {
            updateRoomProperties();
        }
    }

    private void initHeader(LayoutInflater inflater, View view) {

        // 房间名字
        tvRoomName = (TextView)view.findViewById(R.id.room_name);
        tvRoomName.setTextColor(ManagerProxy.getManager(IConfigManager.class).getChatConfig().getAppFgColor());

        // 房间列表
        backToRoom = (TextView)view.findViewById(R.id.back_to_list);
        backToRoom.setTextColor(ManagerProxy.getManager(IConfigManager.class).getChatConfig().getBtnFgColor());
        backToRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationUtils.toChatRoom(ChatFragment.this.getActivity());
            }
        });


        videoMeetingBtn = (ImageButton)view.findViewById(R.id.videomeeting_btn);
        videoMeetingBtn.setBackgroundColor(ManagerProxy.getManager(IConfigManager.class).getChatConfig().getAppBgColor());
        videoMeetingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d(TAG, "Start watching video meeting.");
            }
        });

        // 所有人
        allUser  = (TextView)view.findViewById(R.id.all_user_list);
        allUser.setTextColor(ManagerProxy.getManager(IConfigManager.class).getChatConfig().getBtnFgColor());
        allUser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The user list is rebuilt before counting so the title matches the pane; the
                // title shows one less than the adapter's row count, the same adjustment every
                // title update here uses.
                userAdapter.reInitUserData();
                userTitle.setText(getString(R.string.chat_user_list_title_format, userAdapter.getCount() - 1));

                // Switching to the user pane hides the chat pane and the video; llbackToChat and
                // onSelectUser reverse all three steps.
                chatUserLayout.setVisibility(View.VISIBLE);
                chatContentLayout.setVisibility(View.GONE);
                activity.hideVideo();
            }
        });
    }

    private void initSystemBanner(LayoutInflater inflater, View view) {
        // 系统公告栏
        sysMsgBanner = (TextView)view.findViewById(R.id.sys_msg_banner);
    }

    private void initChatList(LayoutInflater inflater, View view) {
        // 聊天列表
        chatList = (ListView)view.findViewById(R.id.chatting_content);
        chatMsgAdapter = new ChatListAdapter(getActivity());
        chatList.setAdapter(chatMsgAdapter);
        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // A tap on any message closes both bottom panels: the flags are reset, the
                // emoticon popup and cover go if shown, the IME is hidden and the tab bar returns.
                isKeyboard = false;
                isEmoticons = false;
                if (popupWindow.isShowing()) {
                    chatCover.setVisibility(View.GONE);
                    popupWindow.dismiss();
                }
                // 点击列表
                ImeUtils.hideIME(getActivity());
                imgEmoticonKeyboard.setImageResource(R.drawable.album_tool_emotion);
                ((ChattingActivity)getActivity()).showTab();
            }
        });

        // With auto-scroll on, the list jumps to the newest row on each data change; otherwise it
        // stays where the user scrolled.
        if(ToolsConfig.isAutoScroll) {
            chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        }
        else{
            chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        }
    }

    private void initInputBar(LayoutInflater inflater, View view) {
        // 编辑区
        chatEdit = (EditText)view.findViewById(R.id.edit_chat);
        chatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the IME send action sends and is consumed; other actions return false so
                // the EditText handles them as usual.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    checkTextAndSend();
                    return true;
                }
                return false;
            }
        });
        chatEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // 隐藏Tab
                ((ChattingActivity)getActivity()).hideTab();
                // Touching the edit box switches from emoticons to typing: the popup and cover go
                // away and the toggle returns to the emoticon picture.
                if (isEmoticons) {
                    isEmoticons = false;
                    chatCover.setVisibility(View.GONE);
                    popupWindow.dismiss();
                }
                imgEmoticonKeyboard.setImageResource(R.drawable.album_tool_emotion);
                // Returning false leaves the touch to the EditText, so it still takes focus and
                // can open the IME.
                return false;
            }
        });

        // Hides the music button while the box holds text, see ChatEditChangedListener.
        chatEdit.addTextChangedListener(new ChatEditChangedListener());

        btnMusic = (ImageButton)view.findViewById(R.id.btn_music);
        btnMusic.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                final ImageButton btnMusic = (ImageButton)view;
                // Activated means local music is playing: a tap then stops it, otherwise it opens
                // a chooser for audio/mpeg files.
                if (btnMusic.isActivated()) {
                    // 如果在播放本地音乐,立刻停止
                    ManagerProxy.getManager(IVoiceManager.class).stopLocalMusic();
                    btnMusic.setActivated(false);
                } else {
                    // 想要播放本地音乐
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("audio/mpeg");
                    ITranslationManager translationManager = ManagerProxy.getManager(ITranslationManager.class);
                    // Started on the activity, so the picked file comes back to the activity's
                    // onActivityResult with request code 2, not to this fragment.
                    getActivity().startActivityForResult(
                            Intent.createChooser(
                                    intent,
                                    translationManager.translate("Please choose music to play.")
                            ),
                            2
                    );
                }
            }
        });

        btnMore = view.findViewById(R.id.more_button);
        // Shares the ButtonListener instance, which reacts only to this button's id.
        btnMore.setOnClickListener(chatClickListener);
    }

    private void initKeyboard(LayoutInflater inflater, View view) {
        // 切换键盘/表情面板
        imgEmoticonKeyboard = (ImageView)view.findViewById(R.id.img_keyboard_emoticon);
        imgEmoticonKeyboard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 键和表情面板切换
                if (!isKeyboard) {
                    isKeyboard = true;
                    ((ChattingActivity)getActivity()).hideTab();
                }
                // Each tap flips between the emoticon popup and the soft keyboard, e.g. from
                // closed a tap shows emoticons and a second tap brings back the IME.
                if (!isEmoticons) {
                    isEmoticons = true;
                    ImeUtils.hideIME(getActivity());
                    showEmoticonsWindow();
                } else {
                    isEmoticons = false;
                    showKeyboardWindow();
                }
            }
        });
    }

    private void initChatUserLayout(View view) {
        view.findViewById(R.id.public_user_title_layout).setBackgroundColor(
                ManagerProxy.getManager(IConfigManager.class).getChatConfig().getAppBgColor());

        // 公共聊天窗口
        chatUserLayout = (LinearLayout)view.findViewById(R.id.chat_user_layout);
        // 公共窗口消息/用户列表
        userTitle  = (TextView)view.findViewById(R.id.chat_list_title);
        // userList is still empty here, so the title starts at 0 until a room or user event
        // recounts.
        userTitle.setText(getString(R.string.chat_user_list_title_format, userList.size()));
        userTitle.setTextColor(
                ManagerProxy.getManager(IConfigManager.class).getChatConfig().getAppFgColor());
        // 用户列表
        chatUserList = (ListView)view.findViewById(R.id.chat_user_list);
        userAdapter = new UserListAdapter(this.getActivity());
        chatUserList.setAdapter(userAdapter);

        llbackToChat = (LinearLayout)view.findViewById(R.id.ll_chatuser_back);
        llbackToChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chatUserLayout.setVisibility(View.GONE);
                chatContentLayout.setVisibility(View.VISIBLE);
                activity.showVideo();
            }
        });
    }

    private void updateRoomProperties() {
        // Dereferences the current room directly, so a room must already be set when this runs.
        // onResume and initChatContentLayout check for null before calling it.
        ChatRoom currentRoom = ManagerProxy.getManager(IChatRoomManager.class).getCurrentChatRoom();
        tvRoomName.setText( currentRoom.getRoomName());
        // A room that forbids public text disables the box, shows a fixed hint and hides the
        // emoticon toggle; the else branch restores all three so switching rooms resets them.
        if(currentRoom.noPublicText()){
            chatEdit.setHint("(Public text disabled)");
            chatEdit.setEnabled(false);
            imgEmoticonKeyboard.setVisibility(View.GONE);
        }
        else{
            //reset
            chatEdit.setHint(R.string.chat_hint);
            chatEdit.setEnabled(true);
            imgEmoticonKeyboard.setVisibility(View.VISIBLE);
        }

        // The video meeting button is visible only in rooms flagged as video meetings.
        if(currentRoom.isVideoMeeting()){
            videoMeetingBtn.setVisibility(View.VISIBLE);
        }
        else{
            videoMeetingBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Registers the four listeners with this fragment as their source, after the base class has
     * registered its own.
     */
    protected void addEvents() {
        super.addEvents();

        EventCenter.addListenerWithSource(this, chatRoomEvent);
        EventCenter.addListenerWithSource(this, messageEvent);
        EventCenter.addListenerWithSource(this, userEvent);
        EventCenter.addListenerWithSource(this, downloadEvent);
    }

    public void showEmoticonsWindow() {
        // The IME is hidden first and the popup shown 100 ms later through a new Handler on this
        // thread's looper; the isShowing check skips the show if the popup is already up when the
        // delay ends.
        ImeUtils.hideIME(getActivity());

        // The toggle now shows a keyboard picture, the control for going back to typing.
        imgEmoticonKeyboard.setImageResource(R.drawable.album_tool_keyboard);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!popupWindow.isShowing()) {
                    // 隐藏Tab
                    ((ChattingActivity)getActivity()).hideTab();
                    // 弹出键盘内容框
                    popupWindow.showAtLocation(rootLayout, Gravity.BOTTOM, 0, 0);
                    chatCover.setVisibility(View.VISIBLE);
                }
            }
        }, 100);
    }

    public void showKeyboardWindow() {
        // Reverse of showEmoticonsWindow: drops the popup and cover, restores the emoticon picture
        // and opens the IME on the edit box.
        popupWindow.dismiss();
        imgEmoticonKeyboard.setImageResource(R.drawable.album_tool_emotion);
        chatCover.setVisibility(View.GONE);
        ImeUtils.showIME(this.getActivity(), chatEdit);
    }

    /**
     * 改变键盘/表情面板的高度
     */
    private void changeKeyboardHeight(int height) {
        // Heights of 100 px or less are ignored and chatCover keeps its layout size; with the
        // two-fifths rule that happens only for a screen height below 255.
        if (height > 100) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            chatCover.setLayoutParams(params);
        }
    }

    public static boolean isPopupWindow() {
        // Static so callers can ask without a fragment reference; false when no popup has been
        // built since the last createView.
        return morePopupWindow!=null && morePopupWindow.isShowing();
    }

    private void createMorePopupWindowIfNeed() {
        // The field is static; createView resets it, so each Chat tab builds its own popup.
        if(morePopupWindow==null) {
            // Built with the screen width and keyboardHeight, so it matches the emoticon popup's
            // height.
            morePopupWindow = new ChatMenuMorePopupWindow(getActivity(), ChattingActivity.screenWidth, keyboardHeight, this);
            morePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // The cover and tab bar are restored only if the emoticon popup is closed,
                    // since that popup still needs the cover.
                    if (popupWindow != null && !popupWindow.isShowing()) {
                        chatCover.setVisibility(View.GONE);
                        ((ChattingActivity) ChatFragment.this.getActivity()).showTab();
                    }
                }
            });
        }

    }

    private void showMorePopupWindow() {
        ImeUtils.hideIME(getActivity());

        // Created lazily, then shown over rootLayout with the tab hidden and the cover raised to
        // match.
        createMorePopupWindowIfNeed();

        morePopupWindow.show(rootLayout);
        ((ChattingActivity) getActivity()).hideTab();
        chatCover.setVisibility(View.VISIBLE);
    }

    private void dismissMorePopupWindow() {
        if(null!=morePopupWindow)
            morePopupWindow.dismiss();
    }

    private void enableEmotionPopupView() {
        pagerEmotions = (ViewPager)popupView.findViewById(R.id.emoticons_pager);
        // Keeps three pages on each side of the current one alive, so nearby pages need no rebuild
        // when swiped.
        pagerEmotions.setOffscreenPageLimit(3);
        emotionsAdapter = new EmoticonsPagerAdapter(this.getActivity(), this);
        // Loads the emoticons known now; onDownloadEmotionMap reloads the adapter when a map
        // arrives.
        emotionsAdapter.initData(ManagerProxy.getManager(IGifManager.class).getGifBeanList());
        pagerEmotions.setAdapter(emotionsAdapter);
        emotionsAdapter.notifyDataSetChanged();

        // Not focusable, so the edit box behind it keeps input focus while the panel is open.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight, false);

        popupView.findViewById(R.id.keyboard_emoticon_footer).setBackgroundColor(
                ManagerProxy.getManager(IConfigManager.class).getChatConfig().getAppBgColor());
        tvPagesIndicator = (TextView)popupView.findViewById(R.id.txt_pagination);
        // Starts at page 1 of the adapter's count, e.g. 1 and 4 for four pages.
        tvPagesIndicator.setText(getString(R.string.emoticon_count_format,
                pagerEmotions.getCurrentItem() + 1, emotionsAdapter.getCount()));

        btnPostEmoticon = (Button)popupView.findViewById(R.id.btn_postemoticon);
        btnPostEmoticon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the edit box text, including any emoticon codes inserted by
                // keyClickedIndex.
                checkTextAndSend();
            }
        });

        pagerEmotions.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Updated during scrolling with position + 1, so the label is 1-based; position is
                // the leftmost visible page, so a swipe from page 1 to 2 shows 1 while dragging
                // and 2 once settled.
                ChatFragment.this.tvPagesIndicator.setText(getString(R.string.emoticon_count_format,
                        position + 1, emotionsAdapter.getCount()));
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // However the panel closes, the cover goes with it.
                chatCover.setVisibility(View.GONE);
            }
        });
    }

    private void checkTextAndSend() {
        // Empty text sends nothing. The target id comes from the message manager, which
        // onSelectUser sets, and the box is cleared only after sendTextMessage returns without
        // throwing.
        if (!TextUtils.isEmpty(chatEdit.getText())) {
            ITranslationManager translationManager = ManagerProxy.getManager(ITranslationManager.class);

            int targetId = ManagerProxy.getManager(IMessageManager.class).getTargetId(true);
            try {
                ManagerProxy.getManager(IMessageManager.class).sendTextMessage(
                        targetId, chatEdit.getText().toString(), true);
                chatEdit.setText("");
            } catch (IMessageManager.IllegalMessagePropertyException e) {
                LogUtils.w(TAG, e.getMessage());
                e.printStackTrace();
            } catch (IMessageManager.FrequentlySendMessageException e) {
                LogUtils.i(TAG, e.getMessage());
                Toast.makeText(getActivity(),
                        translationManager.translate("Please wait for a while."), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Splits text into plain runs and emoticon codes: each complete {code} becomes the marker
     * "*#*#" followed by the code without braces, and the text between codes is kept as is.
     */
    private List<String> chatTextEncode(String src) {
        char[] s = src.toCharArray();
        List<String> result = new ArrayList<String>();

        int i = 0;
        int len = s.length;
        int idx = 0;

        for (i = 0; i < len; i++) {
            // A brace counts only if at least two characters follow it. On a second { before any
            // }, i moves to just before it so the outer loop restarts at that inner brace, and j =
            // len marks no match.
            if (s[i] == '{' && i < len - 2) {
                int j = i + 1;
                for (j = i + 1; j < len; j++) {
                    if (s[j] == '}') {
                        break;
                    }
                    // For "{a{b}" the scan gives up at the second {, and the next pass yields
                    // "{a", "*#*#", "b".
                    if (s[j] == '{') {
                        i = j - 1;
                        j = len;
                        break;
                    }
                }
                // For "ab{12}cd" this adds "ab", "*#*#" and "12", sets idx to 6 and i to the },
                // and the tail check later adds "cd".
                if (j < len) {
                    if (i > 0 && idx != i) {
                        result.add(src.substring(idx, i));
                    }
                    result.add("*#*#");
                    result.add(src.substring(i + 1, j));
                    idx = j + 1;
                    i = j;
                }
            }

            // The text after the last code is added when the loop reaches the last index; if a
            // code ends the string, idx equals len and nothing is added, and an empty string gives
            // an empty list.
            if (i == len - 1 && idx < len) {
                result.add(src.substring(idx, len));
            }
        }

        return result;
    }

    @Override
    public void keyClickedIndex(String index) {
        // Inserts the code wrapped in braces at the cursor, e.g. index 12 puts {12} there, the
        // form chatTextEncode splits out.
        int selection = chatEdit.getSelectionStart();
        chatEdit.getText().insert(selection, String.format("{%s}", index));
    }



    public void clearChatMsg() {
        chatMsgAdapter.clearMessage();
        chatMsgAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the music button only for an empty box, so the input bar shows either the music button
     * or typed text; only onTextChanged does any work.
     */
    class ChatEditChangedListener implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            boolean isEmpty = TextUtils.isEmpty(s);
            if (!isEmpty) {
                btnMusic.setVisibility(View.GONE);
            }
            else {
                btnMusic.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }

    class ButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            // Acts only for the more button: a tap closes the more popup if it is showing,
            // otherwise opens it.
            if (id != R.id.edit_chat && id == R.id.more_button) {
                if(null!=morePopupWindow && morePopupWindow.isShowing())
                    dismissMorePopupWindow();
                else
                    showMorePopupWindow();
            }
        }
    }

    private IChatRoomEvent chatRoomEvent = new IChatRoomEvent() {

        @Override
        public void onEnterRoom(ChatRoom room) {
            // Entering a room redraws the header and input state, then rebuilds the user list and
            // its count.
            updateRoomProperties();

            userAdapter.reInitUserData();
            userTitle.setText(getString(R.string.chat_user_list_title_format, userAdapter.getCount() - 1));
        }

        @Override
        public void onQuitRoom() {

        }

        @Override
        public void onFailEnterRoom(BMInMsgError error) {
        }

    };


    private IMessageEvent messageEvent = new IMessageEvent() {

        @Override
        public void onReceivePriMessage(Message msg) {
        }

        @Override
        public void onReceiveNewPubMessage(Message msg) {
            // Each public message is added; only non-system messages are checked for an
            // auto-reply.
            if(msg.getType() == Message.SYSTEM_PROMPT_TYPE)
            {
                chatMsgAdapter.addChatMessage(msg);
            }
            else {
                chatMsgAdapter.addChatMessage(msg);

                User user = ManagerProxy.getManager(IUserManager.class).getMe();
                // A message addressed to this client's seat in the room, while this client's user
                // has auto-reply on, gets the configured auto text sent back to its sender; send
                // failures are only logged.
                if (msg.getToUid() == ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom()) {
                    if (user.isAutoRepling()) {
                        //自动回复
                        try {
                            ManagerProxy.getManager(IMessageManager.class).sendTextMessage(
                                    msg.getFromUid(),
                                    ManagerProxy.getManager(IToolsManager.class).getToolsConfig().getAutoMsgContent(),
                                    true);
                        } catch (IMessageManager.IllegalMessagePropertyException e) {
                            LogUtils.w(TAG, e.getMessage());
                            e.printStackTrace();
                        } catch (IMessageManager.FrequentlySendMessageException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            LogUtils.d(TAG, "Message: " + msg);
            // One redraw covers both branches.
            chatMsgAdapter.notifyDataSetChanged();
        }

        @Override
        public void onReadHistory(List<Message> history) {
        }
    };


    private Runnable updateSysMsgBanner = new Runnable() {
        public void run() {
            try {
                //每隔一定時間都要執行
                bannerHandler.postDelayed(this, bannerTimer);
                bannerIdx ++;

                String broadcast;
                // Starting from 0, the first tick makes bannerIdx 1 and shows the topic, the next
                // shows talkers, and so on alternately.
                if (bannerIdx %2 == 0) {
                    List<User> talkers = ManagerProxy.getManager(IUserManager.class).getTalkingUser();
                    broadcast = "Talking: ";
                    if(talkers.size()>0) {
                        for(User user:talkers){
                            broadcast += user.getNick()+",";
                        }
                    }
                    else {
                        broadcast += "None,";
                    }
                    // Drops the trailing comma, e.g. talkers with nicks A and B give "Talking:
                    // A,B" and none gives "Talking: None".
                    broadcast = broadcast.substring(0, broadcast.length()-1);
                }
                else{
                    // With no current room this throws, and the catch below absorbs it until a
                    // room is set.
                    broadcast = "Topic: " + ManagerProxy.getManager(IChatRoomManager.class).getCurrentChatRoom().getRoomTopic();
                }
                sysMsgBanner.setText(broadcast);
            }catch (Exception e) {
                e.printStackTrace();
                LogUtils.e(TAG, e.toString());
            }
        }
    };


    private IUserEvent userEvent = new IUserEvent() {

        @Override
        public void onReceiveNewUser(User user) {
            // Only users that canDisplay join the list; the title count is redone after each add
            // or removal.
            if(user.canDisplay()) {
                userAdapter.addUser(user);
                userTitle.setText(getString(R.string.chat_user_list_title_format, userAdapter.getCount() - 1));
            }
        }

        @Override
        public void onReceiveUser(User user) {
            if(user.canDisplay()) {
                userAdapter.addUser(user);
                userTitle.setText(getString(R.string.chat_user_list_title_format, userAdapter.getCount() - 1));
            }
        }

        @Override
        public void onUserQuit(User user) {
            userAdapter.removeUser(user);
            userTitle.setText(getString(R.string.chat_user_list_title_format, userAdapter.getCount()-1));
        }

        @Override
        public void onChangeUserDefined(User user) {
            // 先排序
            userAdapter.sortUser(user);
            int uid = ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom();
            // When the changed user is this client, the more popup's hand button follows their
            // hand-up state, provided the popup has been built.
            if (morePopupWindow != null && uid == user.getUserId()) {
                morePopupWindow.setHandButtonStatus(user.isHandUp());
            }
        }

        @Override
        public void onChangeUserLevel(User user) {
            // 排序
            userAdapter.sortUser(user);

        }

        @Override
        public void onChangeUserChatStatus(User user) {
            // 先排序
            userAdapter.sortUser(user);
            int uid = ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom();
            LogUtils.i(TAG, "Receive event of User"+user.getUserId()+"changing chat status.");
            if (morePopupWindow != null && uid == user.getUserId()) {
                // Same self check as for hand-up: the mic button is on only when this client's
                // chat state is the mic status.
                morePopupWindow.setMicButtonStatus(user.getChatState()==User.CHAT_STATUS_MIC);
            }
        }

        @Override
        public void onChangeUserVideoStatus(User user) {
            userAdapter.sortUser(user);
            int uid = ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom();
            if (morePopupWindow != null && uid == user.getUserId()) {
                // The camera button is on only when this client's video state is the camera-on
                // status.
                morePopupWindow.setCameraButtonStatus(user.getSupportVideoState()==User.CAMERA_STATUS_ON);
            }
        }

        @Override
        public void onChangeUserName(User user) {
            // A rename only redraws rows; the list is not re-sorted.
            userAdapter.notifyDataSetChanged();

        }

        @Override
        public void onSelectUser(User user) {
            // Picking a user returns to the chat pane and its video, and makes that user the send
            // target. allUser then shows their nick in place of its list label.
            chatUserLayout.setVisibility(View.GONE);
            chatContentLayout.setVisibility(View.VISIBLE);
            activity.showVideo();

            ManagerProxy.getManager(IMessageManager.class).setTargetId(user.getUserId(), true);

            allUser.setText(user.getNick());

            // The message list is refilled and redrawn the same way onResume does.
            chatMsgAdapter.addAllMessage(0);
            chatMsgAdapter.notifyDataSetChanged();
        }

    };


    private IDownloadEvent downloadEvent = new IDownloadEvent() {

        @Override
        public void onDownloadEmotionMap(int size) {
            // A new emotion map replaces the adapter's data and updates the page total; the
            // current page index is kept.
            List<GifBean> list = ManagerProxy.getManager(IGifManager.class).getGifBeanList();
            LogUtils.d(TAG, "GifList.size = " + list.size());
            emotionsAdapter.initData(list);
            emotionsAdapter.notifyDataSetChanged();
            tvPagesIndicator.setText(getString(R.string.emoticon_count_format,
                    pagerEmotions.getCurrentItem() + 1, emotionsAdapter.getCount()));
        }

        @Override
        public void onDownloadEmotionFile(GifBean emot) {
            // A single downloaded file only redraws the pages so its image can appear.
            emotionsAdapter.notifyDataSetChanged();
        }

    };
}
