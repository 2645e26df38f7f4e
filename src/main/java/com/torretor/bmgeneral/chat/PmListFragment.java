/*
 * Shows the private-message tab of the chat screen as two panels in one layout: a list of room
 * users and a conversation with one chosen user. Tapping a row picks the target user, points the
 * message manager at that id and swaps panels. The back button in the header swaps back and sets
 * the target id to 0. Listeners registered in addEvents feed new private messages, user changes
 * and emoticon downloads into the adapters. The input bar switches between the soft keyboard, an
 * emoticon popup and a "more" popup, and a cover view sized like the popup is shown under them.
 * createView builds every view and adapter that onResume and the listeners then use.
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
import com.torretor.bmcore.manager.room.ChatRoomManager;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.manager.translation.ITranslationManager;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmcore.manager.video.IVideoManager;
import com.torretor.bmcore.manager.voice.IVoiceManager;
import com.torretor.bmcore.model.GifBean;
import com.torretor.bmcore.model.download.IDownloadEvent;
import com.torretor.bmcore.model.im.IMessageEvent;
import com.torretor.bmcore.model.im.Message;
import com.torretor.bmcore.model.room.ChatRoom;
import com.torretor.bmcore.model.user.IUserEvent;
import com.torretor.bmcore.model.user.User;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.chat.adapter.ChatListAdapter;
import com.torretor.bmgeneral.chat.adapter.EmoticonsGridAdapter;
import com.torretor.bmgeneral.chat.adapter.EmoticonsPagerAdapter;
import com.torretor.bmgeneral.chat.adapter.PmUserListAdapter;
import com.torretor.bmgeneral.chat.widget.OperatorDialog;
import com.torretor.bmgeneral.chat.widget.PmMenuMorePopupWindow;
import com.torretor.common.event.EventCenter;
import com.torretor.common.util.ImeUtils;
import com.torretor.common.util.ToolsConfig;
import com.torretor.common.util.log.LogUtils;

import java.util.List;

/**
 * Implements the emoticon key callback so the pager's grid can insert a picked emoticon code into
 * the input field.
 */
public class PmListFragment extends TabHostStatusFragment implements EmoticonsGridAdapter.KeyClickListener {

  private final String TAG = "PmListFragment";

  private RelativeLayout parentLayout;
  private View popupView;
  private PopupWindow popupWindow;
  private EmoticonsPagerAdapter emotionsAdapter;
  /**
   * Height in pixels of the emoticon popup and of the cover beneath it, set in createView to two
   * fifths of the screen height.
   */
  private int keyboardHeight;

  private final int PMLIST_VIEW = 0;
  private final int PMCHAT_VIEW = 1;
  /**
   * Which panel is shown; PMLIST_VIEW or PMCHAT_VIEW decides what onResume refreshes and where an
   * incoming private message goes.
   */
  private int isPmListOrPmChat = PMLIST_VIEW;

  /**
   * isEmoticons tracks whether the emoticon popup should be up, and the emoticon button flips it.
   * isKeyboard only turns true in ButtonListener and back to false on a message tap.
   */
  private boolean isKeyboard = false;
  private boolean isEmoticons = false;

  private ListView pmList;
  private ListView pmContent;
  /**
   * Shown whenever a popup covers the bottom of the screen and hidden when it goes;
   * changeKeyboardHeight gives it the popup's height.
   */
  private LinearLayout pmCover;

  private TextView pmTitle;
  private ChatListAdapter pmMsgAdapter;
  /**
   * Static, so it is shared by all instances and replaced each time initPMListView runs.
   */
  public static PmUserListAdapter pmUserAdapter;
  private LinearLayout pmChattingLayout;
  private LinearLayout userListLayout;

  private ChattingActivity activity;
  private EditText pmEdit;
  private TextView back;
  private TextView userNick;
  private ImageButton btnMusic;
  private ImageButton freeVideoBtn;
  private ImageView imgOperateUser;
  private ImageView imgEmoticonKeyboard;
  private ImageView imgMore;
  private OperatorDialog opDialog;
  /**
   * Static and built lazily by createMorePopupWindowIfNeed; set back to null in createView and
   * onDestroy, so isPopupWindow only sees the current one.
   */
  private static PmMenuMorePopupWindow pmMorePopupWindow;

  /**
   * The user whose conversation is open; set by showChattingView and null until a row is tapped,
   * so chat-panel code runs only after that.
   */
  private User targetUser;

  private IMessageEvent messageEvent = new IMessageEvent() {

    @Override
    public void onReceivePriMessage(Message message) {
      if (isPmListOrPmChat == PMCHAT_VIEW) {
        // Keeps a message only if it belongs to the open conversation: sent by the target, or sent
        // by me (my id in the room) to the target. With target 42 and my id 7, 42→7 and 7→42 are
        // shown, 9→7 is not.
        if(message.getFromUid() == targetUser.getUserId() || (message.getToUid() == targetUser.getUserId() && message.getFromUid() == ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom())){
          pmMsgAdapter.addChatMessage(message);
          pmMsgAdapter.notifyDataSetChanged();
          // Read as it arrives, so it does not count as unread.
          ManagerProxy.getManager(IMessageManager.class).clearPriMsgCntOfUser(targetUser);
          activity.updatePriUnreadCount(false);
        }
      } else {
        // In the list panel only the rows are redrawn, so their unread counts can change.
        pmUserAdapter.notifyDataSetChanged();
      }
    }

    @Override
    public void onReadHistory(List<Message> list) {

    }

    @Override
    public void onReceiveNewPubMessage(Message message) {

    }
  };

  public PmListFragment() {

  }

  @Override
  protected View createView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_pmlist, null);
    parentLayout = (RelativeLayout) view.findViewById(R.id.pm_layout);
    popupView = inflater.inflate(R.layout.emoticons_popup, null);
    // Divides before multiplying; with a 1920-pixel screen, 1920/5 = 384, times 2 = 768 pixels.
    keyboardHeight = ChattingActivity.screenHeight / 5 * 2;
    // The cast means this fragment works only inside ChattingActivity.
    activity = (ChattingActivity) getActivity();
    // The popup holds the fragment and activity that built it, so each new view builds its own.
    pmMorePopupWindow = null;
    // The order matters: both init methods read activity, and initChattingView needs
    // keyboardHeight for the cover and the popup.
    initPMListView(view);
    initChattingView(view);
    createOperatorDialog();

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

    if (isPmListOrPmChat == PMCHAT_VIEW) {

      // Unread counts are cleared, and the badge updated, only when there are some.
      if(targetUser.getUnreadCount() > 0) {
        ManagerProxy.getManager(IMessageManager.class).clearPriMsgCntOfUser(targetUser);
        activity.updatePriUnreadCount(false);
      }

      // Reloads the stored conversation for the target and redraws the header from the target's
      // current properties.
      pmMsgAdapter.addAllMessage(targetUser.getUserId());
      pmMsgAdapter.notifyDataSetChanged();
      updateUserProperties();

      activity.showVideo();
    } else {
      // reInitUserData rebuilds the rows before the list is redrawn.
      pmUserAdapter.reInitUserData();
      pmUserAdapter.notifyDataSetChanged();
      activity.hideVideo();
    }

    // The music button's activated state mirrors whether local music is playing, and its click
    // handler reads that state.
    btnMusic.setActivated(ManagerProxy.getManager(IVoiceManager.class).isPlayingLocalMusic());
  }

  private void initPMListView(View view) {
    userListLayout = (LinearLayout) view.findViewById(R.id.pm_list_layout);
    pmList = (ListView) view.findViewById(R.id.pm_user_list);
    // Built after activity is set, since the adapter takes it.
    pmUserAdapter = new PmUserListAdapter(activity);
    pmList.setAdapter(pmUserAdapter);

    pmList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // showChattingView sets targetUser first, so the unread count below is cleared for the
        // tapped user, even when that user is me and the panel stays put.
        showChattingView(position);
        // 点击私聊列表的Item后，清除未读信息数
        ManagerProxy.getManager(IMessageManager.class).clearPriMsgCntOfUser(targetUser);
        pmUserAdapter.notifyDataSetChanged();
        activity.updatePriUnreadCount(false);
      }
    });

    pmTitle = (TextView) view.findViewById(R.id.pm_list_title);
    pmTitle.setText(getString(R.string.pm_list_title_format, pmUserAdapter.getCount()));
    pmTitle.setBackgroundColor(ManagerProxy.getManager(IConfigManager.class).getChatConfig()
        .getAppBgColor());
    pmTitle.setTextColor(ManagerProxy.getManager(IConfigManager.class).getChatConfig().getAppFgColor());

    // With an empty list the adapter is told to refresh, and the title is rewritten with the count
    // it then reports.
    if (pmUserAdapter.getCount() == 0) {
      pmUserAdapter.notifyDataSetChanged();
      pmTitle.setText(getString(R.string.pm_list_title_format, pmUserAdapter.getCount()));
    }
  }


  private void initChattingView(View view) {
    pmChattingLayout = (LinearLayout) view.findViewById(R.id.pm_chat_layout);
    pmChattingLayout.findViewById(R.id.pm_chat_title).setBackgroundColor(
        ManagerProxy.getManager(IConfigManager.class).getChatConfig().getAppBgColor());
    initHeader(view);
    pmContent = (ListView) view.findViewById(R.id.pm_chat_content);
    pmCover = (LinearLayout) view.findViewById(R.id.footer_for_pm);
    pmMsgAdapter = new ChatListAdapter(activity);
    pmContent.setAdapter(pmMsgAdapter);

    // A tap on any message closes the emoticon popup and the IME, resets both flags and brings the
    // tab bar back.
    pmContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 隐藏表情
        isKeyboard = false;
        isEmoticons = false;
        if (popupWindow.isShowing()) {
          pmCover.setVisibility(View.GONE);
          popupWindow.dismiss();
        }
        ImeUtils.hideIME(activity);
        imgEmoticonKeyboard.setImageResource(R.drawable.album_tool_emotion);
        activity.showTab();
      }
    });

    // ToolsConfig.isAutoScroll chooses whether the list always jumps to the newest message.
    if (ToolsConfig.isAutoScroll) {
      pmContent.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    } else {
      pmContent.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
    }

    pmEdit = (EditText) view.findViewById(R.id.edit_chat);
    // Touching the input field closes the emoticon popup first; returning false lets the EditText
    // still take focus and open the IME.
    pmEdit.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        activity.hideTab();
        if (isEmoticons) {
          isEmoticons = false;
          pmCover.setVisibility(View.GONE);
          popupWindow.dismiss();
        }
        imgEmoticonKeyboard.setImageResource(R.drawable.album_tool_emotion);
        return false;
      }
    });
    // Only the IME send action is consumed; other actions fall through to default handling.
    pmEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
          case EditorInfo.IME_ACTION_SEND:
            checkTextAndSend();
            return true;
          default:
            return false;
        }
      }
    });
    pmEdit.setOnClickListener(pmClickListener);

    pmEdit.addTextChangedListener(new ChatEditChangedListener());

    imgMore = (ImageView) view.findViewById(R.id.more_button);
    imgMore.setOnClickListener(pmClickListener);

    imgEmoticonKeyboard = (ImageView) view.findViewById(R.id.img_keyboard_emoticon);
    imgEmoticonKeyboard.setOnClickListener(pmClickListener);

    btnMusic = (ImageButton) view.findViewById(R.id.btn_music);
    btnMusic.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Activated means local music is playing, so a tap stops it; otherwise a chooser for MPEG
        // audio opens.
        ImageButton btn = (ImageButton) v;
        if (btn.isActivated()) {
          ManagerProxy.getManager(IVoiceManager.class).stopLocalMusic();
          btn.setActivated(false);
        } else {
          Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
          intent.setType("audio/mpeg");
          ITranslationManager manager = ManagerProxy.getManager(ITranslationManager.class);
          Intent wrapperIntent = Intent.createChooser(intent,
                  manager.translate("Please choose music to play."));
          // Started on the activity with request code 2, so the picked file comes back to the
          // activity's onActivityResult, not to this fragment.
          activity.startActivityForResult(wrapperIntent, 2);
        }
      }
    });

    // Sizes the cover before the popup is built, so both use keyboardHeight.
    changeKeyboardHeight(keyboardHeight);
    enablePopupView();
  }

  private void checkTextAndSend() {
    // Empty text sends nothing. The recipient is the message manager's private target, which
    // showChattingView set.
    if (!TextUtils.isEmpty(pmEdit.getText())) {
      ITranslationManager manager = ManagerProxy.getManager(ITranslationManager.class);
      int toId = ManagerProxy.getManager(IMessageManager.class).getTargetId(false);
      try {
        ManagerProxy.getManager(IMessageManager.class).sendTextMessage(toId,
                pmEdit.getText().toString(), false);
        // The field is cleared only after a successful send; on either exception the text stays
        // for another try.
        pmEdit.setText("");
      } catch (IMessageManager.IllegalMessagePropertyException e) {
        LogUtils.w(TAG, e.getMessage());
        e.printStackTrace();
      } catch (IMessageManager.FrequentlySendMessageException e2) {
        LogUtils.i(TAG, e2.getMessage());
        Toast.makeText(getActivity(), manager.translate("Please wait for a while."),
                Toast.LENGTH_SHORT).show();
      }
    }
  }

  private void initHeader(View view) {
    back = (TextView) view.findViewById(R.id.pm_back);
    back.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        showPmListView();
        // Resets the private target id to 0 as the list panel comes back.
        ManagerProxy.getManager(IMessageManager.class).setTargetId(0, false);
      }
    });

    userNick = (TextView) view.findViewById(R.id.pm_user_nick);

    freeVideoBtn = (ImageButton) view.findViewById(R.id.freevideo_btn);
    freeVideoBtn.setBackgroundColor(ManagerProxy.getManager(IConfigManager.class).getChatConfig()
        .getAppBgColor());

    freeVideoBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        ITranslationManager manager = ManagerProxy.getManager(ITranslationManager.class);
        // 房间不允许公开视频且无视频权限时，先请求审批
        ChatRoom room = ManagerProxy.getManager(IChatRoomManager.class).getCurrentChatRoom();
        User me = ManagerProxy.getManager(IUserManager.class).getMe();
        if (room.noPublicVideo() && !targetUser.isVideoAllowed()
            && !ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_INTERCEPT_BIT)) {
          try {
            ManagerProxy.getManager(IVideoManager.class).askShowPersonalVideoApproval(targetUser.getUserId());
          } catch (IMessageManager.IllegalMessagePropertyException e) {
            LogUtils.w(TAG, e.getMessage());
            e.printStackTrace();
          } catch (IMessageManager.FrequentlySendMessageException e2) {
            LogUtils.i(TAG, e2.getMessage());
            Toast.makeText(activity, manager.translate("Please wait for a while."),
                    Toast.LENGTH_SHORT).show();
          }
          return;
        }

        // Otherwise the video is requested directly; if the target is no longer found, a
        // translated notice says the user has left.
        try {
          ManagerProxy.getManager(IVideoManager.class).requestShowPersonalVideo(
              targetUser.getUserId());
        } catch (IUserManager.UserNotFoundException e3) {
          LogUtils.i(TAG, e3.getMessage());
          Toast.makeText(activity, manager.translate("User has left the room."),
                  Toast.LENGTH_SHORT).show();
        }
      }
    });

    imgOperateUser = (ImageView) view.findViewById(R.id.pm_user_operate);
    imgOperateUser.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The dialog is reused, so its user and operation list are reset to the current target
        // before every show.
        opDialog.setUser(targetUser);
        opDialog.initOperations();
        opDialog.show();
      }
    });
  }

  private void updateUserProperties() {
    userNick.setText(targetUser.getNick());

    // A target with no camera hides the video button; any other state shows it, enabled only when
    // the camera is on.
    if (targetUser.getSupportVideoState() == User.CAMERA_STATUS_NONE) {
      freeVideoBtn.setVisibility(View.GONE);
    } else {
      freeVideoBtn.setVisibility(View.VISIBLE);
      freeVideoBtn.setEnabled(targetUser.getSupportVideoState() == User.CAMERA_STATUS_ON);
    }
  }

  /**
   * Registers the three listeners with this fragment as their source.
   */
  @Override
  protected void addEvents() {
    super.addEvents();
    EventCenter.addListenerWithSource(this, messageEvent);
    EventCenter.addListenerWithSource(this, userEvent);
    EventCenter.addListenerWithSource(this, downloadEvent);
  }

  /**
   * Only swaps layouts and the flag; the video is hidden by onResume, not here.
   */
  private void showPmListView() {
    pmChattingLayout.setVisibility(View.GONE);
    userListLayout.setVisibility(View.VISIBLE);
    isPmListOrPmChat = PMLIST_VIEW;
  }

  private void showChattingView(int position) {

    // The clicked position indexes the rows shown.
    targetUser = pmUserAdapter.getItem(position);
    // The private target is set before the self check, so tapping my own row still changes it
    // although the panel does not switch.
    ManagerProxy.getManager(IMessageManager.class).setTargetId(targetUser.getUserId(), false);

    // 选中的是自己时不切换到私聊界面
    if (targetUser.getUserId() != ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom()) {
      userListLayout.setVisibility(View.GONE);
      pmChattingLayout.setVisibility(View.VISIBLE);
      // As in onResume, the video view is shown with the conversation (a watched webcam plays there).
      activity.showVideo();
      updateUserProperties();

      isPmListOrPmChat = PMCHAT_VIEW;
      // Loads the stored conversation for the new target; notifyDataSetInvalidated makes the list
      // rebind from scratch.
      pmMsgAdapter.addAllMessage(targetUser.getUserId());
      pmMsgAdapter.notifyDataSetInvalidated();
    }
  }

  /**
   * One dialog per fragment instance, tied to the PM tab id.
   */
  private void createOperatorDialog() {
    if (opDialog == null) {
      opDialog = new OperatorDialog(activity, IconsFragment.FRAMENT_ID_PM);
    }
  }

  // 接收用户进入新消息
  private final IUserEvent userEvent = new IUserEvent() {
    @Override
    public void onReceiveUser(User user) {
      // Users that cannot be displayed are skipped.
      if (!user.canDisplay()) {
        return;
      }
      pmUserAdapter.addUser(user);
      // The title switches to the user-list format with the row count minus one; 5 rows show 4.
      pmTitle.setText(getString(R.string.chat_user_list_title_format,
          pmUserAdapter.getCount() - 1));
    }

    @Override
    public void onReceiveNewUser(User user) {
      if (!user.canDisplay()) {
        return;
      }
      pmUserAdapter.addUser(user);
      pmTitle.setText(getString(R.string.chat_user_list_title_format,
          pmUserAdapter.getCount() - 1));
    }

    @Override
    public void onUserQuit(User user){
      // A user who quits leaves the list, and the title is recounted the same way.
      pmUserAdapter.removeUser(user);
      pmTitle.setText(getString(R.string.chat_user_list_title_format,
          pmUserAdapter.getCount() - 1));
    }

    @Override
    public void onChangeUserDefined(User currentUser) {
      // Each property change hands the user to sortUser so the list order is recomputed.
      pmUserAdapter.sortUser(currentUser);
    }

    @Override
    public void onChangeUserChatStatus(User currentUser) {
      pmUserAdapter.sortUser(currentUser);

      // Only my own chat status drives the popup's VPM button, and only once the popup exists.
      if(pmMorePopupWindow != null && isMe(currentUser)) {
        pmMorePopupWindow.setVpmButtonStatus(currentUser.getChatState() == User.CHAT_STATUS_VPM);
      }
    }

    @Override
    public void onChangeUserName(User sender) {
      pmUserAdapter.notifyDataSetChanged();
    }

    @Override
    public void onChangeUserVideoStatus(User sender) {
      pmUserAdapter.sortUser(sender);

      // Likewise my own video state sets the popup's camera button, on only for CAMERA_STATUS_ON.
      if(pmMorePopupWindow != null && isMe(sender)) {
        pmMorePopupWindow.setCameraButtonStatus(sender.getSupportVideoState() == User.CAMERA_STATUS_ON);
      }
    }

    @Override
    public void onChangeUserLevel(User user) {
      pmUserAdapter.sortUser(user);
    }

    @Override
    public void onSelectUser(User user) {
    }

    // The popup's VPM and camera buttons show my own states.
    private boolean isMe(User user) {
      return user.getUserId() == ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom();
    }

  };

  // 下载事件
  private IDownloadEvent downloadEvent = new IDownloadEvent() {

    // After the emoticon map downloads, the pager adapter reloads the full GIF list; a single
    // file's download only redraws it.
    @Override
    public void onDownloadEmotionMap(int emotionCategoryCount) {
      List<GifBean> listGif = ManagerProxy.getManager(IGifManager.class).getGifBeanList();
      LogUtils.d(TAG, "GifList.size = " + listGif.size());
      emotionsAdapter.initData(listGif);
      emotionsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDownloadEmotionFile(GifBean emotion) {
      emotionsAdapter.notifyDataSetChanged();
    }
  };

  /**
   * Hides the IME and switches the icon to the keyboard image at once.
   */
  private void showEmoticonsWindow() {
    ImeUtils.hideIME(activity);
    imgEmoticonKeyboard.setImageResource(R.drawable.album_tool_keyboard);

    // The popup is shown 100 ms later through a Handler on the calling thread's looper; the
    // isShowing check stops a second show if the button is pressed twice in that time.
    new Handler().postDelayed(new Runnable() {

      @Override
      public void run() {
        if (!popupWindow.isShowing()) {
          activity.hideTab();
          popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
          pmCover.setVisibility(View.VISIBLE);
        }
      }
    }, 100);
  }

  /**
   * Dismissing the popup fires its dismiss listener, which also hides the cover; then the IME
   * opens on the input field.
   */
  private void showKeyboardWindow() {
    popupWindow.dismiss();
    imgEmoticonKeyboard.setImageResource(R.drawable.album_tool_emotion);
    pmCover.setVisibility(View.GONE);
    ImeUtils.showIME(activity, pmEdit);
  }

  // 改变遮罩的大小
  private void changeKeyboardHeight(int height) {
    // Heights of 100 pixels or less are ignored and the cover keeps its layout height; a 240-pixel
    // screen gives 96, so nothing changes.
    if (height > 100) {
      android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, height);
      pmCover.setLayoutParams(params);
    }
  }

  /**
   * Builds the emoticon pager and the non-focusable popup holding it, so the input field keeps
   * focus while it shows; it needs keyboardHeight and pmMsgAdapter, so it runs last in
   * initChattingView.
   */
  private void enablePopupView() {
    ViewPager mEmoticonPager = (ViewPager) popupView.findViewById(R.id.emoticons_pager);
    // Keeps three pages on each side of the current one alive.
    mEmoticonPager.setOffscreenPageLimit(3);
    emotionsAdapter = new EmoticonsPagerAdapter(activity, this);
    emotionsAdapter.initData(ManagerProxy.getManager(IGifManager.class).getGifBeanList());
    mEmoticonPager.setAdapter(emotionsAdapter);
    pmMsgAdapter.notifyDataSetChanged();
    // 创建一个PopupWindow，参数1：contentView 参数2: 宽度 参数3: 高度
    popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight,
        false);
    popupView.findViewById(R.id.keyboard_emoticon_footer).setBackgroundColor(
        ManagerProxy.getManager(IConfigManager.class).getChatConfig().getAppBgColor());

    final TextView textView = (TextView) popupView.findViewById(R.id.txt_pagination);
    // Page numbers start at 1: index 0 of 5 pages reads as 1 of 5.
    textView.setText(getString(R.string.emoticon_count_format, mEmoticonPager.getCurrentItem() + 1,
        emotionsAdapter.getCount()));

    // The send button in the popup sends the typed text, emoticon codes included.
    popupView.findViewById(R.id.btn_postemoticon).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        checkTextAndSend();
      }
    });

    // Keeps the pagination text in step with the page the user swipes to.
    mEmoticonPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageSelected(int position) {
        textView.setText(getString(R.string.emoticon_count_format, position + 1,
            emotionsAdapter.getCount()));
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }

    });

    // 弹窗关闭时隐藏遮罩
    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

      @Override
      public void onDismiss() {
        pmCover.setVisibility(View.GONE);
      }
    });
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The popup holds this fragment and its activity; the next PM tab builds its own.
    pmMorePopupWindow = null;
  }

  /**
   * True only if the more popup exists and is showing; static, so callers need no fragment
   * instance.
   */
  public static boolean isPopupWindow() {
    return (pmMorePopupWindow != null && pmMorePopupWindow.isShowing());
  }

  /**
   * The popup is kept in a static field until this fragment is destroyed. The height and fragment
   * passed here are fixed at the first call; the VPM request reads the current target.
   */
  private void createMorePopupWindowIfNeed() {
    if (pmMorePopupWindow == null) {
      pmMorePopupWindow = new PmMenuMorePopupWindow(this.getActivity(), targetUser.getUserId(),
          ChattingActivity.screenWidth, keyboardHeight, this);
      pmMorePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
          // If the emoticon popup is still up, or was never built, the cover and tab bar are left
          // alone; only when it is not showing are they restored.
          if (popupWindow == null || popupWindow.isShowing()) {
            return;
          }

          pmCover.setVisibility(View.GONE);
          activity.showTab();
        }
      });
    }
  }

  private void showMorePopupWindow() {
    // The IME is hidden before the popup shows; then the tab bar goes and the cover appears under
    // it.
    ImeUtils.hideIME(activity);
    createMorePopupWindowIfNeed();
    pmMorePopupWindow.show(parentLayout);
    activity.hideTab();
    pmCover.setVisibility(View.VISIBLE);
  }

  private void dismissMorePopupWindow() {
    if (pmMorePopupWindow != null) {
      pmMorePopupWindow.dismiss();
    }
  }

  @Override
  public void keyClickedIndex(final String index) {
    // Inserts the key as a braced code at the cursor; key "12" becomes "{12}".
    int start = pmEdit.getSelectionStart();
    pmEdit.getText().insert(start, String.format("{%s}", index));
  }

  private View.OnClickListener pmClickListener = new ButtonListener();

  // 点击事件监听类
  class ButtonListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      // The emoticon button switches between popup and keyboard using isEmoticons; the more button
      // opens or closes its popup.
      switch (v.getId()) {
        case R.id.img_keyboard_emoticon:
          // Hides the tab bar on the first press; isKeyboard then stays true until a message tap
          // resets it.
          if (!isKeyboard) {
            isKeyboard = true;
            activity.hideTab();
          }
          if (!isEmoticons) {
            isEmoticons = true;
            ImeUtils.hideIME(activity);
            showEmoticonsWindow();
          } else {
            isEmoticons = false;
            showKeyboardWindow();
          }
          break;
        case R.id.more_button:
          if (pmMorePopupWindow != null && pmMorePopupWindow.isShowing()) {
            dismissMorePopupWindow();
          } else {
            showMorePopupWindow();
          }
          break;
      }
    }

  }

  // 监控编辑框文字的变化
  class ChatEditChangedListener implements TextWatcher {

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // The music button shows only while the input field is empty, so it swaps places with typed
      // text.
      if (!TextUtils.isEmpty(s)) {
        btnMusic.setVisibility(View.GONE);
      } else {
        btnMusic.setVisibility(View.VISIBLE);
      }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

  }

  /**
   * Public so other code can empty the open conversation; only the adapter's list is cleared here.
   */
  public void clearChatMsg() {

    pmMsgAdapter.clearMessage();
    pmMsgAdapter.notifyDataSetChanged();
  }

}
