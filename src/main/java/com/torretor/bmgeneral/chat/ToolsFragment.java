/*
 * Builds the chat "Tools" tab, a set of rows with translated labels whose switches and click
 * handlers pass the user's choices to the tools manager, a static scroll flag, the socket, the
 * login manager or dialogs. createView inflates the layout, keeps the host ChattingActivity, wires
 * every row in initView and builds the auto-message dialog up front. onResume hides the activity's
 * video and shows or hides the administration row from the privilege string. Network test results
 * come back asynchronously through toolsEvent, registered in addEvents, and appear in a
 * TestNetDialog made once and reused. The auto-message switch and its dialog share sbAutoMsg:
 * switching on only opens the dialog, and cancelling resets the switch from the user's current
 * state.
 */
package com.torretor.bmgeneral.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torretor.bmcore.connection.BMSocket;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.login.ILoginManager;
import com.torretor.bmcore.manager.room.ChatRoomManager;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.manager.tools.IToolsEvent;
import com.torretor.bmcore.manager.tools.IToolsManager;
import com.torretor.bmcore.manager.translation.ITranslationManager;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmcore.model.user.User;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.chat.widget.AdminDialog;
import com.torretor.bmgeneral.chat.widget.TestNetDialog;
import com.torretor.bmgeneral.util.NavigationUtils;
import com.torretor.bmgeneral.view.SwitchButton;
import com.torretor.common.event.EventCenter;
import com.torretor.common.util.ToolsConfig;
import com.torretor.common.util.log.LogUtils;

public class ToolsFragment extends TabHostStatusFragment {
	private final String TAG = getClass().getSimpleName();
	/**
	 * Set in createView by casting the host activity, so hosting this fragment in any other
	 * activity throws ClassCastException there.
	 */
	private ChattingActivity activity;
	/**
	 * Kept as a field because the auto-message dialog's Cancel, back and outside-tap paths reset
	 * it to the user's real auto-reply state.
	 */
	private SwitchButton sbAutoMsg;
	private Dialog autoMsgDialog;
	private EditText editAutoMsg;
	/**
	 * Created on the first test result and reused for later ones.
	 */
	private TestNetDialog testNetDialog;
	/**
	 * Assigned in initView; its visibility is recomputed on every onResume, so privilege changes
	 * show up when the tab comes back.
	 */
	private LinearLayout llAdmin;

	@Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout root's own layout_ parameters are not
        // applied.
        View view = inflater.inflate(R.layout.fragment_tools, null);
		activity = (ChattingActivity) getActivity();
		initView(view);
		// Runs after initView, so sbAutoMsg exists before any dialog listener can touch it; both
		// run before the user can tap anything.
		initAutoMsgDialog();
        return view;
    }

	@Override
	public void onResume() {
		super.onResume();
		activity.hideVideo();
		// The admin row appears if the privilege string has a '1' at any position. For example
		// "0010" shows it, while "0000" or null hides it.
		String userPrivilege = ManagerProxy.getManager(IConfigManager.class).getChatConfig().getPrivilege();
		if (userPrivilege != null && userPrivilege.indexOf('1') >= 0) {
			llAdmin.setVisibility(View.VISIBLE);
		} else {
			llAdmin.setVisibility(View.GONE);
		}
	}

	private void initView(View view) {
		ITranslationManager translation = ManagerProxy.getManager(ITranslationManager.class);
		// The initial positions of the show-yourself and auto-message switches come from this
		// single snapshot of the current user.
		User user = ManagerProxy.getManager(IUserManager.class).getMe();
		view.findViewById(R.id.tools_title).setBackgroundColor(ManagerProxy.getManager(IConfigManager.class).getChatConfig().getAppBgColor());
		((TextView) view.findViewById(R.id.tools_title)).setTextColor(ManagerProxy.getManager(IConfigManager.class).getChatConfig().getAppFgColor());
		((TextView) view.findViewById(R.id.tools_title)).setText(translation.translate("Tools"));
		TextView tvChangeIcon = (TextView) view.findViewById(R.id.tv_change_icon);
		tvChangeIcon.setText(translation.translate("Change Icon"));
		view.findViewById(R.id.ll_change_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				// Swaps the tab content for the icon picker, passing the tools fragment id;
				// without addToBackStack this is not a back-stack entry.
				IconsFragment iconsFragment = IconsFragment.newInstance(-1, WebFragment.FRAMENT_ID_TOOLS);
				ft.replace(R.id.realtabcontent, iconsFragment);
				ft.commit();
			}
		});
		// The change-icon row is visible only when getUgId() returns exactly 0.
		if (user.getUgId() == 0) {
			view.findViewById(R.id.tools_row_changeicon).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.tools_row_changeicon).setVisibility(View.GONE);
		}

		TextView tvShowYourself = (TextView) view.findViewById(R.id.tv_show_yourself);
		tvShowYourself.setText(translation.translate("Show Yourself"));
		SwitchButton sbShowYourself = (SwitchButton) view.findViewById(R.id.sb_show_yourself);
		// Only shown to users above the max display level who hold privilege 23
		if (user.getLevel() > ManagerProxy.getManager(IConfigManager.class).getChatConfig().getMaxDisplayLevel() && ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(user, ChatRoomManager.PRIVILEGE_SHOWSELF_BIT)) {
			view.findViewById(R.id.tools_row_showyourself).setVisibility(View.VISIBLE);
			// Starts from the user's current unhiding state; each flip is sent to the server as a
			// request, and the switch is not re-read here.
			sbShowYourself.setSwitchOn(user.isUnhidding());
			sbShowYourself.setOnChangeListener(new SwitchButton.OnChangeListener() {
				@Override
				public void onChange(SwitchButton sb, boolean isChecked) {
					ManagerProxy.getManager(IToolsManager.class).requestShowMySelf(isChecked);
				}
			});
		} else {
			view.findViewById(R.id.tools_row_showyourself).setVisibility(View.GONE);
		}

		TextView tvAutoScroll = (TextView) view.findViewById(R.id.tv_auto_scroll);
		tvAutoScroll.setText(translation.translate("Auto Scroll"));
		SwitchButton sbAutoScroll = (SwitchButton) view.findViewById(R.id.sb_auto_scroll);
		// ToolsConfig.isAutoScroll is a static flag read and written directly, so the change is
		// local and sends no request.
		sbAutoScroll.setSwitchOn(ToolsConfig.isAutoScroll);
		sbAutoScroll.setOnChangeListener(new SwitchButton.OnChangeListener() {
			@Override
			public void onChange(SwitchButton sb, boolean isChecked) {
				ToolsConfig.isAutoScroll = isChecked;
			}
		});

		TextView tvAutoMessage = (TextView) view.findViewById(R.id.tv_auto_message);
		tvAutoMessage.setText(translation.translate("Auto Message"));
		sbAutoMsg = (SwitchButton) view.findViewById(R.id.sb_auto_message);
		sbAutoMsg.setSwitchOn(user.isAutoRepling());
		sbAutoMsg.setOnChangeListener(new SwitchButton.OnChangeListener() {
			@Override
			public void onChange(SwitchButton sb, boolean isChecked) {
				// Switching on sends nothing yet; the request goes out only when OK is pressed
				// with text. Switching off clears it right away with a null message.
				if (isChecked) {
					autoMsgDialog.show();
				} else {
					ManagerProxy.getManager(IToolsManager.class).requestAutoMsg(null);
				}
			}
		});

		TextView tvAcceptVoice = (TextView) view.findViewById(R.id.tv_accept_voice);
		tvAcceptVoice.setText(translation.translate("Accept Voice"));
		SwitchButton sbAcceptVoice = (SwitchButton) view.findViewById(R.id.sb_accept_voice);
		// Changes to accept voice, text and PM are forwarded as they are; their starting position
		// is not set in this method.
		sbAcceptVoice.setOnChangeListener(new SwitchButton.OnChangeListener() {
			@Override
			public void onChange(SwitchButton sb, boolean isChecked) {
				ManagerProxy.getManager(IToolsManager.class).requestSetupAcceptVoice(isChecked);
			}
		});

		TextView tvAcceptText = (TextView) view.findViewById(R.id.tv_accept_text);
		tvAcceptText.setText(translation.translate("Accept Text"));
		SwitchButton sbAcceptText = (SwitchButton) view.findViewById(R.id.sb_accept_text);
		sbAcceptText.setOnChangeListener(new SwitchButton.OnChangeListener() {
			@Override
			public void onChange(SwitchButton sb, boolean isChecked) {
				ManagerProxy.getManager(IToolsManager.class).requestSetupAcceptText(isChecked);
			}
		});

		TextView tvAcceptPM = (TextView) view.findViewById(R.id.tv_accept_pm);
		tvAcceptPM.setText(translation.translate("Accept PM"));
		SwitchButton sbAcceptPm = (SwitchButton) view.findViewById(R.id.sb_accept_pm);
		sbAcceptPm.setOnChangeListener(new SwitchButton.OnChangeListener() {
			@Override
			public void onChange(SwitchButton sb, boolean isChecked) {
				ManagerProxy.getManager(IToolsManager.class).requestSetupAcceptPM(isChecked);
			}
		});

		TextView tvTestSpeed = (TextView) view.findViewById(R.id.tv_test_speed);
		tvTestSpeed.setText(translation.translate("Speed"));
		LinearLayout llTestSpeed = (LinearLayout) view.findViewById(R.id.ll_testspeed);
		llTestSpeed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only starts the test; the measured delay comes back later through
				// toolsEvent.onTestNet.
				ManagerProxy.getManager(IToolsManager.class).testNet();
			}
		});

		TextView tvReconnect = (TextView) view.findViewById(R.id.tv_reconnect);
		tvReconnect.setText(translation.translate("Reconnect"));
		LinearLayout llReconnect = (LinearLayout) view.findViewById(R.id.ll_reconnect);
		llReconnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The socket is closed first and then reconnect is called on the same singleton.
				BMSocket.getInstance().closeSocket();
				BMSocket.getInstance().reconnect();
			}
		});

		TextView tvLogout = (TextView) view.findViewById(R.id.tv_logout);
		tvLogout.setText(translation.translate("Logout"));
		LinearLayout llLogout = (LinearLayout) view.findViewById(R.id.ll_logout);
		llLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Logout asks for confirmation first; nothing is sent until OK.
				logoutDialog();
			}
		});

		TextView tvAdministration = (TextView) view.findViewById(R.id.tv_administration);
		tvAdministration.setText(translation.translate("Administration"));
		llAdmin = (LinearLayout) view.findViewById(R.id.ll_administration);
		llAdmin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAdminDialog();
			}
		});
	}

	@Override
	protected void addEvents() {
		super.addEvents();
		// Registered after the superclass's events, with this fragment as the source, so onTestNet
		// results reach showTestNetDialog.
		EventCenter.addListenerWithSource(this, toolsEvent);
	}

	private void showAdminDialog() {
		AdminDialog dialog = new AdminDialog(activity);
		dialog.initAdminOperations();
		dialog.show();
	}

	private void createTestNetDialog() {
		if (testNetDialog == null) {
			testNetDialog = new TestNetDialog(activity);
		}
	}

	private void showTestNetDialog(long delay) {
		createTestNetDialog();
		// The delay is formatted into tools_test_net_format, so a delay of 120 is shown through
		// that string with 120 filled in.
		testNetDialog.show("Test Net", activity.getString(R.string.tools_test_net_format, delay));
	}

	private IToolsEvent toolsEvent = new IToolsEvent() {
		@Override
		public void onTestNet(long delay) {
			LogUtils.d("BMIn", "network delay = " + delay);
			showTestNetDialog(delay);
		}
	};

	private DialogInterface.OnClickListener logoutListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// OK logs out with an empty string and sends the user to the splash screen; Cancel
				// does nothing beyond the dialog closing itself.
				ManagerProxy.getManager(ILoginManager.class).logout("");
				NavigationUtils.toSplash(getActivity());
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};

	private void logoutDialog() {
		// Both buttons share logoutListener, which tells them apart by the which code.
		new AlertDialog.Builder(getActivity()).setMessage("Are you sure to logout?").setPositiveButton("OK", logoutListener).setNegativeButton("Cancel", logoutListener).create().show();
	}

	private void initAutoMsgDialog() {
		// Built once per view creation and reused each time the auto-message switch is turned on.
		autoMsgDialog = new Dialog(activity, R.style.MyDialogTheme);
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_auto_msg, null);
		autoMsgDialog.setContentView(view);

		Window w = autoMsgDialog.getWindow();
		Display d = activity.getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = w.getAttributes();
		// A factor of 1.0 makes the dialog as wide as the display; on a 1080-pixel-wide display
		// lp.width becomes 1080.
		lp.width = (int) (d.getWidth() * 1.0);
		w.setAttributes(lp);
		w.setGravity(Gravity.CENTER);
		w.setWindowAnimations(R.style.translatestyle);
		// An outside tap cancels the dialog, which triggers the cancel listener below instead of
		// the Cancel button.
		autoMsgDialog.setCanceledOnTouchOutside(true);
		// Back or a tap outside asks for nothing, so the switch goes back as Cancel puts it.
		autoMsgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				sbAutoMsg.setSwitchOn(ManagerProxy.getManager(IUserManager.class).getMe().isAutoRepling());
			}
		});

		editAutoMsg = (EditText) view.findViewById(R.id.edit_auto_msg);
		Button btnCancel = (Button) view.findViewById(R.id.auto_msg_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Turning the switch on sent nothing, so it is set back to the user's stored
				// auto-reply state. If auto-reply was off, the switch goes back off.
				sbAutoMsg.setSwitchOn(ManagerProxy.getManager(IUserManager.class).getMe().isAutoRepling());
				autoMsgDialog.dismiss();
			}
		});

		Button btnOk = (Button) view.findViewById(R.id.auto_msg_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Empty text is ignored: the dialog stays open and the switch stays on until OK
				// with text or a cancel.
				if (!editAutoMsg.getText().toString().equals("")) {
					ManagerProxy.getManager(IToolsManager.class).requestAutoMsg(editAutoMsg.getText().toString());
					autoMsgDialog.dismiss();
				}
			}
		});
	}
}
