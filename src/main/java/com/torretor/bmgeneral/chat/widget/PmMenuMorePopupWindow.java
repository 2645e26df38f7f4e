/*
 * Builds the private-chat "more" menu popup as a grid of eight items in three rows, and routes
 * item actions to the chat list, the voice manager and the picture pickers. The constructor
 * computes the shared cell sizes from the parent size and then calls initViews. initViews asks
 * createMoreItemList for the items, inflates one cell per item, and sets the VPM and camera item
 * states from the current user. Item callbacks inherited from the base popup land in the operation
 * overrides: clearing goes to the fragment, VPM either opens a request dialog or asks to quit, and
 * picture selection starts a camera or gallery activity for result.
 */
package com.torretor.bmgeneral.chat.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.chat.IMessageManager;
import com.torretor.bmcore.manager.translation.ITranslationManager;
import com.torretor.bmcore.manager.translation.TranslationManager;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmcore.manager.voice.IVoiceManager;
import com.torretor.bmcore.model.LoginInfo;
import com.torretor.bmcore.model.user.User;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.chat.PmListFragment;

import java.util.ArrayList;
import java.util.List;

public class PmMenuMorePopupWindow extends MenuMorePopupWindow {

	/**
	 * Receives the clear-chat request from clearOperation.
	 */
	private PmListFragment pmListFragment;
	/**
	 * Shared size specs: each row is the full width and a third of the height, and a cell is a
	 * third or a half of the width. With a 600x300 parent, rows are 600x100, three-per-row cells
	 * 200x100 and two-per-row cells 300x100.
	 */
	protected LinearLayout.LayoutParams lpRow, lpThreeItem, lpTwoItem;

	/**
	 * Holds the latest request dialog so its button listeners can dismiss it; each
	 * showRequestVpmDialog call replaces it.
	 */
	private Dialog requestVpmDialog;

	public PmMenuMorePopupWindow(FragmentActivity activity, int targetUserId,
								 int parentWidth, int parentHeight, PmListFragment pmListFragment) {
		super(activity, parentWidth, parentHeight);
		this.pmListFragment = pmListFragment;

		lpRow = new LinearLayout.LayoutParams(parentWidth, parentHeight / 3);
		lpThreeItem = new LinearLayout.LayoutParams(parentWidth / 3, parentHeight / 3);
		lpTwoItem = new LinearLayout.LayoutParams(parentWidth / 2, parentHeight / 3);

		// Must run after the three layout specs are assigned, since initViews applies them to
		// every row and cell.
		initViews();
	}

	@Override
	public void clearOperation() {
		pmListFragment.clearChatMsg();
	}

	@Override
	public void micOperation(MoreItem mic) {
	}

	@Override
	public void vpmOperation(MoreItem vpm) {
		// In the normal state the item opens the request dialog so the user can edit the
		// invitation; in any other state the tap asks the voice manager to quit VPM.
		if (vpm.isNormalStatus()) {
			showRequestVpmDialog();
		} else {
			ManagerProxy.getManager(IVoiceManager.class).requestQuitVPM();
		}
	}

	@Override
	public void handOperation(MoreItem hand) {
	}

	@Override
	public void onSelectPictureSource(int type) {
		// 1: 拍照, 0: 从相册选择
		if(type == PIC_CAMERA){
			//这里采用的是隐式调用手机已有的拍照功能进行拍照；
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				// The capture app writes the photo to the URI the activity supplies. Both branches
				// use request code 17, so either result comes back through the activity's
				// onActivityResult under that code.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, activity.newCameraUri());
				activity.startActivityForResult(intent, 17);
			}else{
				Toast.makeText(context, "请确认已经插入SD卡", Toast.LENGTH_LONG).show();
			}
		}else if(type == PIC_ALBUM){
			//获取设备所有图片
			Intent intent = new Intent();
			/* 开启Pictures画面Type设定为image */
			intent.setType("image/*");
			/* 使用Intent.ACTION_GET_CONTENT这个Action */
			intent.setAction(Intent.ACTION_GET_CONTENT);
			/* 取得相片后返回本画面 */
			activity.startActivityForResult(intent, 17);
		}
	}


	@Override
	public int startUploadAudioOperation() {
		// Returns the voice manager's result unchanged to the base popup.
		return ManagerProxy.getManager(IVoiceManager.class).startRecordingFile(false);
	}

	private void initViews() {
		// The container inside the popup's inflated root; each row is added to it as a horizontal
		// LinearLayout.
		LinearLayout popupWindowLayout = (LinearLayout) rootView.findViewById(R.id.popup_window_layout);

		itemList = createMoreItemList();
		itemViewList = new ArrayList<>();

		LinearLayout layoutRow = new LinearLayout(context);
		layoutRow.setLayoutParams(lpRow);
		popupWindowLayout.addView(layoutRow);
		// Items 0-2 fill the first row, 3-4 the second and 5-7 the third, because a new row is
		// started only at indexes 3 and 5.
		for (int i = 0; i < itemList.size(); i++) {
			if(i == 3 || i == 5) {
				layoutRow = new LinearLayout(context);
				layoutRow.setLayoutParams(lpRow);
				popupWindowLayout.addView(layoutRow);
			}

			MoreItem item = itemList.get(i);

			LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_pm_menu_more, null);
			layoutRow.addView(itemLayout);
			itemViewList.add(itemLayout);

			ImageView iv = (ImageView) itemLayout.findViewById(R.id.iv_indicator);
			TextView tv = (TextView) itemLayout.findViewById(R.id.tv_desc);

			iv.setImageResource(item.getDrawableId());
			// The tag lets listeners recover the MoreItem from the clicked cell.
			itemLayout.setTag(item);
			setItemListener(item, iv);
			tv.setText(item.getContent());
			// Only the second row, holding VPM and camera, has two cells, so those take half the
			// width; every other cell takes a third.
			if (i==3||i==4){
				itemLayout.setLayoutParams(lpTwoItem);
			}else{
				itemLayout.setLayoutParams(lpThreeItem);
			}
		}
		// The initial item states come from the logged-in user: VPM is on when the chat state is
		// CHAT_STATUS_VPM, and camera is on when video support is CAMERA_STATUS_ON.
		setVpmButtonStatus(ManagerProxy.getManager(IUserManager.class).getMe().getChatState() == User.CHAT_STATUS_VPM);
		setCameraButtonStatus(ManagerProxy.getManager(IUserManager.class).getMe().getSupportVideoState() == User.CAMERA_STATUS_ON);
	}

	/**
	 * Order matters because initViews places items by index: Clear, Font and Report must stay
	 * first, VPM and camera fourth and fifth, and the three upload items last. Each item gets a
	 * label and drawable for its normal state, followed by those for its alternate state.
	 */
	private List<MoreItem> createMoreItemList() {
		List<MoreItem> itemList = new ArrayList<MoreItem>();
		TranslationManager tm = (TranslationManager) ManagerProxy.getManager(ITranslationManager.class);
		itemList.add(MoreItem.createItem(CLEAR_ID,
				tm.translate("Clear"),
				R.drawable.menumore_clearbtn,
				tm.translate("Clear"),
				R.drawable.menumore_clearbtn));
		itemList.add(MoreItem.createItem(FONT_ID,
				tm.translate("Font"),
				R.drawable.menumore_fontbtn,
				tm.translate("Font"),
				R.drawable.menumore_fontbtn));
		itemList.add(MoreItem.createItem(REPORT_ID,
				tm.translate("Report"),
				R.drawable.menumore_reportbtn,
				tm.translate("Report"),
				R.drawable.menumore_reportbtn));
		itemList.add(MoreItem.createItem(VPM_ID,
				tm.translate("VPM"),
				R.drawable.menumore_phonebtn,
				tm.translate("VPM"),
				R.drawable.menumore_phonebtn_hi));
		itemList.add(MoreItem.createItem(OPEN_CAMERA_ID,
				tm.translate("Camera On"),
				R.drawable.menumore_camerabtn,
				tm.translate("Camera Off"),
				R.drawable.menumore_camerabtn_hi));

		// When the stored login password is empty, the upload items use the _dis drawables for
		// both states and keep one label. Otherwise they get a highlighted alternate drawable, and
		// for audio and video a Recording label in the alternate state.
		if (LoginInfo.getInstance().getPassword().equals("")) {
			itemList.add(MoreItem.createItem(UPLOAD_PICTURE_ID,
					tm.translate("Upload Pic"),
					R.drawable.menumore_picfilebtn_dis,
					tm.translate("Upload Pic"),
					R.drawable.menumore_picfilebtn_dis));
			itemList.add(MoreItem.createItem(UPLOAD_AUDIO_ID,
					tm.translate("Upload Audio"),
					R.drawable.menumore_audiofilebtn_dis,
					tm.translate("Upload Audio"),
					R.drawable.menumore_audiofilebtn_dis));
			itemList.add(MoreItem.createItem(UPLOAD_VIDEO_ID,
					tm.translate("Upload Video"),
					R.drawable.menumore_videofilebtn_dis,
					tm.translate("Upload Video"),
					R.drawable.menumore_videofilebtn_dis));
		} else {
			itemList.add(MoreItem.createItem(UPLOAD_PICTURE_ID,
					tm.translate("Upload Pic"),
					R.drawable.menumore_picfilebtn,
					tm.translate("Upload Pic"),
					R.drawable.menumore_picfilebtn_hi));
			itemList.add(MoreItem.createItem(UPLOAD_AUDIO_ID,
					tm.translate("Upload Audio"),
					R.drawable.menumore_audiofilebtn,
					tm.translate("Recording"),
					R.drawable.menumore_audiofilebtn_hi));
			itemList.add(MoreItem.createItem(UPLOAD_VIDEO_ID,
					tm.translate("Upload Video"),
					R.drawable.menumore_videofilebtn,
					tm.translate("Recording"),
					R.drawable.menumore_videofilebtn_hi));
		}
		return itemList;
	}

	private void showRequestVpmDialog() {
		TranslationManager tm = (TranslationManager) ManagerProxy.getManager(ITranslationManager.class);
		// A fresh dialog is built on every call, reusing the nickname dialog layout with its
		// title, label and text replaced.
		requestVpmDialog = new Dialog(context, R.style.MyDialogTheme);
		LayoutInflater inflater = LayoutInflater.from(context);
		//获取dialog布局
		View view = inflater.inflate(R.layout.dialog_set_nick, null);
		requestVpmDialog.setContentView(view);

		Window dialogWindow = requestVpmDialog.getWindow();
		// The cast requires the popup to have been created with an Activity as its context.
		WindowManager windowManager = ((Activity) context).getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// The dialog spans 80% of the screen width, e.g. 864 px on a 1080 px display.
		lp.width = (int) (display.getWidth()*0.8);
		dialogWindow.setAttributes(lp);
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setWindowAnimations(R.style.translatestyle);
		// Touching outside closes the dialog without sending anything.
		requestVpmDialog.setCanceledOnTouchOutside(true);

		((TextView)view.findViewById(R.id.op_dialog_title)).setText(tm.translate("Request VPM"));
		((TextView)view.findViewById(R.id.op_text)).setText(tm.translate("Message:"));

		EditText editMessage = ((EditText)view.findViewById(R.id.op_edit_input));
		editMessage.setText(tm.translate("Can you Voice PM with me?"));

		// This is the same input box as editMessage; the listener reads it at click time, so any
		// user edits are sent.
		final EditText editVpmMessage = ((EditText)view.findViewById(R.id.op_edit_input));

		Button canleBtn = (Button)view.findViewById(R.id.btn_dialog_cancel);
		Button enterBtn = (Button)view.findViewById(R.id.btn_enter);

		canleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				requestVpmDialog.dismiss();
			}
		});

		enterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sends to the open conversation's user (the popup outlives a target) with whatever
				// text is in the box, which may be edited or empty.
				ManagerProxy.getManager(IVoiceManager.class).requestVPM(ManagerProxy.getManager(IMessageManager.class).getTargetId(false),editVpmMessage.getText().toString());
				requestVpmDialog.dismiss();
			}
		});


		requestVpmDialog.show();
	}

}
