/*
 * Builds the chat settings screen: translated labels plus one handler per row, all set up in
 * initViews. createView must assign the view field before initViews runs, because every lookup
 * goes through it. The notification switch reads and writes a static flag on ChattingActivity.
 * Clearing the cache waits for a confirmation dialog. "Contact us" composes an email with log
 * attachments, "Rate me" opens the store page for this package, and the file inspector shows a
 * bottom-anchored dialog. onResume casts the host to ChattingActivity, so this fragment only works
 * inside that activity.
 */
package com.torretor.bmgeneral.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.torretor.bmcore.config.ChatConfig;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.translation.ITranslationManager;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.util.NavigationUtils;
import com.torretor.bmgeneral.view.SwitchButton;
import com.torretor.common.util.DeviceUtils;
import com.torretor.common.util.file.FileUtils;
import com.torretor.common.util.log.LogUtils;

import java.io.File;
import java.util.ArrayList;

public class SettingsFragment extends TabHostStatusFragment {
	private static final String TAG = "SettingsFragment";

	private View view;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_settings, null);
		initViews();
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((ChattingActivity)getActivity()).hideVideo();
	}
	
	private void initViews() {
		final ITranslationManager tm = ManagerProxy.getManager(ITranslationManager.class);
		final ChatConfig chatConfig = ManagerProxy.getManager(IConfigManager.class).getChatConfig();
		view.findViewById(R.id.setting_title).setBackgroundColor(chatConfig.getAppBgColor());
		((TextView)view.findViewById(R.id.setting_title)).setTextColor(chatConfig.getAppFgColor());
		((TextView)view.findViewById(R.id.setting_title)).setText(tm.translate("Setting"));
		
		((TextView)view.findViewById(R.id.tv_msg_notification)).setText(tm.translate("Message Notification"));
		SwitchButton switchButton = (SwitchButton)view.findViewById(R.id.sb_msg_notification);
		// The switch starts from the shared static flag, so it shows the current setting. Each
		// change writes back at once, and any code reading ChattingActivity.notificationSoundOn
		// sees the new value.
		switchButton.setSwitchOn(ChattingActivity.notificationSoundOn);
		switchButton.setOnChangeListener(new SwitchButton.OnChangeListener() {
			@Override
			public void onChange(SwitchButton sb, boolean state) {
				ChattingActivity.notificationSoundOn = state;
			}
		});
		
		// Clear Cache is hidden in dedicated apps.
		if(DeviceUtils.isDedicatedApp(getActivity())) {
			view.findViewById(R.id.setting_row_clear_cache).setVisibility(View.GONE);
		}
		else {
			view.findViewById(R.id.setting_row_clear_cache).setVisibility(View.VISIBLE);
			((TextView)view.findViewById(R.id.tv_clear_cache)).setText(tm.translate("Clear Cache"));
			view.findViewById(R.id.ll_clear_cache).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The cache manager is called only from the OK button. Cancel has an empty
					// listener because AlertDialog buttons close the dialog on their own.
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setMessage(tm.translate("Are you sure to clean all files?"))
					.setPositiveButton(tm.translate("OK"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ManagerProxy.getManager(IConfigManager.class).clearCache(true);
						}
					})
					.setNegativeButton(tm.translate("Cancel"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		}
		
		((TextView)view.findViewById(R.id.tv_contact_us)).setText(tm.translate("Contact us"));
		view.findViewById(R.id.ll_contact_us).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doContactUs();
			}
		});
		
		((TextView)view.findViewById(R.id.tv_rate_me)).setText(tm.translate("Rate me"));
		view.findViewById(R.id.ll_rate_me).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doRateMe();
			}
		});
		
		((TextView)view.findViewById(R.id.tv_eula)).setText(tm.translate("End User License Agreement"));
		view.findViewById(R.id.ll_eula).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NavigationUtils.toEULAActivity(getActivity());
			}
		});
		
		((TextView)view.findViewById(R.id.tv_inspect_file)).setText(tm.translate("File message inspector"));
		view.findViewById(R.id.ll_inspect_file).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Dialog dialog = new Dialog(getActivity(), R.style.MyDialogTheme);
				initDialog(dialog, R.layout.dialog_file_selector);
				dialog.show();
			}
		});
	}
	
	private void showShare() {
	}
	
	private void doContactUs() {
		final ITranslationManager tm = ManagerProxy.getManager(ITranslationManager.class);
		String[] supportMails = ManagerProxy.getManager(IConfigManager.class).getChatConfig().getSupportMails();
		
		// SEND_MULTIPLE is used so the EXTRA_STREAM list of log files can be attached. The list
		// may be empty. The subject joins the application name, version name and version code in
		// parentheses.
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.putExtra(Intent.EXTRA_EMAIL, supportMails);
		intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for " + DeviceUtils.getApplicationName(getActivity()) + " V" + DeviceUtils.getVersionName(getActivity()) + "(" + DeviceUtils.getVersionCode(getActivity()) + ") Android App");
		intent.putExtra(Intent.EXTRA_TEXT, tm.translate("Dear TorreTor Development Group:") + "\n" + tm.translate("I just used your ") + DeviceUtils.getApplicationName(getActivity()) + tm.translate(" Android App and want to share some information with you..."));
		// Attach backed-up log files larger than 5 KB
		ArrayList<Uri> uris = new ArrayList<Uri>();
		File logFolder = new File(FileUtils.getLogDir());
		// listFiles returns null when the log directory is missing or unreadable. No files are
		// attached then.
		File[] logFiles = logFolder.listFiles();
		if (logFiles != null) {
			for (File file: logFiles) {
				// The size check is strict. A file of exactly 5 * 1024 = 5120 bytes is skipped,
				// and one of 5121 bytes is attached.
				if(file.getName().endsWith(".bak.txt")
						&& file.length() > 5 * 1024) {
					uris.add(Uri.fromFile(file));
					LogUtils.d(TAG, "Attached log file: " + Uri.fromFile(file) + " lenth: " + file.length());
				}
			}
		}
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		intent.setType("text/plain"); 
		Intent emailPicker = Intent.createChooser(intent, tm.translate("Choose Email Client"));
		// If no app can handle the chooser, a toast is shown instead of starting it.
		if (emailPicker.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivity(emailPicker);
		} else {
			Toast.makeText(getActivity(), "Please set your mail account first.", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void doRateMe() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// Builds the store URI from this app's own package name, so the link points at whichever
		// package is running.
		String url = "market://details?id=" + getActivity().getPackageName();
		intent.setData(Uri.parse(url));
		// A device without an app store has nothing to open the link with.
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity(), "No app store found.", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void initDialog(final Dialog dialog, int contentLayout) {
		// The inflated layout must be set as the dialog's content before the window attributes are
		// changed. The three text views are found in that layout.
		final View dialogView = LayoutInflater.from(getActivity()).inflate(contentLayout, null);

		TextView tv_sent = (TextView) dialogView.findViewById(R.id.tv_sent);
		TextView tv_received = (TextView) dialogView.findViewById(R.id.tv_received);
		TextView tv_cancel = (TextView) dialogView.findViewById(R.id.tv_cancel);

		dialog.setContentView(dialogView);

		// Full-width dialog anchored at the bottom of the screen
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// The width is taken from the display metrics in pixels, so the dialog spans the full
		// screen width.
		lp.width = (int) (dm.widthPixels * 1);
		dialogWindow.setAttributes(lp);
		dialogWindow.setGravity(Gravity.BOTTOM);
		dialogWindow.setWindowAnimations(R.style.translatestyle);
		dialog.setCanceledOnTouchOutside(true);

		tv_sent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent();  
				intent.setAction(Intent.ACTION_VIEW); 
				Uri uri = Uri.fromFile(new File(FileUtils.getVoiceFilePath()));  
				intent.setDataAndType(uri, "video/*");  
				startActivity(intent); 
			}
		});
		// The received and cancel rows both only close the dialog. Touching outside it does the
		// same, because setCanceledOnTouchOutside is set to true.
		tv_received.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		tv_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}	
	
}
