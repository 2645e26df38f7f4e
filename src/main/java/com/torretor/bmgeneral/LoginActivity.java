/*
 * Builds a login screen that signs the user in either as a registered member, with a numeric UID
 * and a password, or as a guest, with a nick name and an optional name colour. initViews sets up
 * the title bar, confirm button, member/guest toggle, proxy entry picker, language picker and the
 * rest of the screen, all from IConfigManager's default config. Pressing confirm stores the chosen
 * language and entry server, checks the input, shows a loading dialog and calls LoginRequest,
 * which adjusts the UID and asks the config manager to start the chat config request. Progress and
 * failures come back through the two listeners registered in addEvents, and a successful login
 * opens the chat room and closes this screen.
 */
package com.torretor.bmgeneral;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torretor.bmcore.config.DefaultConfig;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.ConfigManager;
import com.torretor.bmcore.manager.config.IChatConfigEvent;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.login.ILoginEvent;
import com.torretor.bmcore.model.LoginInfo;
import com.torretor.bmcore.protocol.ErrorCode;
import com.torretor.bmcore.protocol.message.in.BMInMsgError;
import com.torretor.bmgeneral.chat.widget.ColorSelectPopupWindow;
import com.torretor.bmgeneral.chat.widget.LoadingDialog;
import com.torretor.bmgeneral.util.NavigationUtils;
import com.torretor.common.event.EventCenter;
import com.torretor.common.util.ColorsUtils;
import com.torretor.common.util.DeviceUtils;
import com.torretor.common.util.log.LogUtils;
import com.torretor.common.util.ui.UIUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * A login screen that offers login via uid/password or as a guest with a nick name.
 */
public class LoginActivity extends BaseActivity {
	private final String TAG = this.getClass().getSimpleName();

	// UI references.
	private EditText edtName;
	private EditText edtPassword;
	private Button btnShowColorBox;
	private Button btnConfirm;
	private Button btnToAnonymous;
	private Button btnToRegistered;
	private TextView tvRegisterMember;
	private TextView tvLanguage;
	private ImageView imgEntry;

	private LinearLayout llBack;
	private TextView tvSiteName;
	private WebView wvLogo;
	private TextView onlineUsers; // 当前用户数目
	private RelativeLayout parent;
	/**
	 * False means guest mode, which is how the screen starts; only the two switch buttons change
	 * it. It decides which fields confirm requires, but LoginRequest decides by password presence
	 * alone whether to parse a UID.
	 */
	private boolean isRegistered = false;
	private String siteName = "";
	private LoadingDialog progressDialog;
	
	/**
	 * Null until the user picks a proxy entry. While it is null, confirm leaves the configured
	 * server as it is.
	 */
	private String entryServer;
	
	/**
	 * The layout must be set before initViews, because every findViewById there depends on the
	 * inflated layout.
	 */
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		initViews();
		
		getSharedPreferences("UserInfo", 0);
	}

	@Override
	protected void addEvents() {
		super.addEvents(); 
		// Both listeners are registered with this activity as source, so login results and chat
		// config progress reach this screen.
		EventCenter.addListenerWithSource(this, loginEvent); 
		EventCenter.addListenerWithSource(this, chatConfigEvent);
	}

	private void initLogin() {
		edtName = (EditText) findViewById(R.id.edt_name);
		edtPassword = (EditText) findViewById(R.id.edt_password);
		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both values are trimmed, so input made only of spaces counts as empty in the
				// checks below.
				String name = edtName.getText().toString().trim();
				String password =  edtPassword.getText().toString().trim();
				// The language comes from the label text, which initLanguage and the language
				// picker keep in step with the config.
				ManagerProxy.getManager(IConfigManager.class).setLanguage(tvLanguage.getText().toString());
				if (entryServer != null) {
					ManagerProxy.getManager(IConfigManager.class).setServer(entryServer);
				}
				
				
				if (ConfigManager.DEBUG) {
					if (TextUtils.isEmpty(name)) {
						if (isRegistered) {
							edtName.setText("20");
							edtPassword.setText("1234567");
						} else {
							edtName.setText("جدون الآن بال");
						}
						name = edtName.getText().toString().trim();
						password = edtPassword.getText().toString().trim();
					}	
				}
				
				// Registered mode needs both UID and password; guest mode needs only the nick
				// name. The password field is hidden and cleared in guest mode, so a guest's
				// password is normally empty and LoginRequest passes the nick name through
				// unchanged.
				if (isRegistered) {
					if (TextUtils.isEmpty(name)) {
						Toast.makeText(LoginActivity.this, "Please input your UID.", Toast.LENGTH_SHORT).show();
						return;
					} else if (TextUtils.isEmpty(password)) {
						Toast.makeText(LoginActivity.this, "Please input your password.", Toast.LENGTH_SHORT).show();
						return;
					} 
					progressDialog.show();
					LoginRequest(name, password);
				} else {
					if (TextUtils.isEmpty(name)) {
						Toast.makeText(LoginActivity.this, "Please input your nick name.", Toast.LENGTH_SHORT).show();
						return;
					} 
					progressDialog.show();
					LoginRequest(name, password);
				}
				
			}
		});
	}
	private void initMemberSwitch() {
		btnToAnonymous = (Button) findViewById(R.id.btn_to_anonymous);
		btnToRegistered = (Button) findViewById(R.id.btn_to_registered);
		btnToAnonymous.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing both fields stops a UID or password typed in member mode from being
				// sent as a guest nick name.
				btnToAnonymous.setVisibility(View.GONE);
				edtName.setText("");
				edtPassword.setText("");
				btnToRegistered.setVisibility(View.VISIBLE);
				edtPassword.setVisibility(View.GONE);
				tvRegisterMember.setVisibility(View.VISIBLE);
				btnShowColorBox.setVisibility(View.VISIBLE);
				
				edtName.setHint(R.string.nicknameHint);
				edtName.setInputType(InputType.TYPE_CLASS_TEXT);
				isRegistered = false;
				
				// This config flag has the final say on the colour button, overriding the VISIBLE
				// set a few lines above.
				if (!ManagerProxy.getManager(IConfigManager.class).getDefaultConfig().guestCanSelectColor()) {
					btnShowColorBox.setVisibility(View.GONE);
				} else {
					btnShowColorBox.setVisibility(View.VISIBLE);
				}
			}
		});
		btnToRegistered.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnToRegistered.setVisibility(View.GONE);
				btnToAnonymous.setVisibility(View.VISIBLE);
				edtName.setText("");
				// Only the displayed colour is reset to black; the colour already stored in
				// LoginInfo's ext data 2 is left unchanged.
				edtName.setTextColor(Color.rgb(0, 0, 0));
				edtPassword.setVisibility(View.VISIBLE);
				tvRegisterMember.setVisibility(View.INVISIBLE);
				btnShowColorBox.setVisibility(View.GONE);
				edtName.setHint(R.string.uidHint);
				// A numeric keyboard, because LoginRequest parses the UID with Integer.parseInt.
				edtName.setInputType(InputType.TYPE_CLASS_NUMBER);
				isRegistered = true;
				btnShowColorBox.setVisibility(View.GONE);
			}
		});
	}
	
	private void initTitleBar() {
		findViewById(R.id.login_title_bar).setBackgroundColor(
				ManagerProxy.getManager(IConfigManager.class).getDefaultConfig()
						.getLoginBgColor());
		tvSiteName = (TextView) findViewById(R.id.tv_siteName);
		tvSiteName.setText(ManagerProxy.getManager(IConfigManager.class)
				.getDefaultConfig().getSiteName());
		tvSiteName.setTextColor(ManagerProxy.getManager(IConfigManager.class)
				.getDefaultConfig().getLoginFgColor());

		llBack = (LinearLayout) findViewById(R.id.ll_login_back);

		boolean isDedicatedApp = DeviceUtils
				.isDedicatedApp(LoginActivity.this);
		// The back link to the site list is hidden whenever DeviceUtils.isDedicatedApp returns
		// true.
		if (isDedicatedApp) {
			llBack.setVisibility(View.GONE);
		} else {
			llBack.setVisibility(View.VISIBLE);
		}

		llBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The supported language list is emptied in place on the shared default config
				// object before going back to the site list.
				ManagerProxy.getManager(IConfigManager.class)
						.getDefaultConfig().getSupportLanguages().clear();
				NavigationUtils.toWebSiteList(LoginActivity.this);
				finish();
			}
		});

	};
	/**
	 * initLogin and initMemberSwitch set click handlers that use tvRegisterMember,
	 * btnShowColorBox, progressDialog and parent, which are only assigned further down. This is
	 * fine because none of those handlers can run before initViews returns. edtName, however, must
	 * already be set by initLogin before the colour is applied below.
	 */
	private void initViews() {
		initTitleBar();
		initLogin();
		initMemberSwitch();
		initProxyEntry();
		
		initLanguage();

		// A transparent window background, so only the dialog's own content is visible.
		progressDialog = new LoadingDialog(this); // 登录
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		tvRegisterMember = (TextView) findViewById(R.id.tv_register_member);
		tvRegisterMember.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NavigationUtils.toRegisterActivityWithSiteName(getActivity(), siteName);
			}
		});
		
		btnShowColorBox = (Button) findViewById(R.id.show_color_box);
		if (!ManagerProxy.getManager(IConfigManager.class).getDefaultConfig().guestCanSelectColor()) {
			btnShowColorBox.setVisibility(View.GONE);
		}
		
		// The colour is kept as bare hex digits without '#'. For example, "FF0000" shows the name
		// as "#FF0000" and stores "FF0000" in ext data 2; if no default is configured, black
		// "000000" is used.
		String meGuestDefaultColor = ManagerProxy.getManager(IConfigManager.class).getDefaultConfig().getMeGuestDefaultColor();
		if (meGuestDefaultColor != null) {
			edtName.setTextColor(ColorsUtils.getColor("#" + meGuestDefaultColor));
			LoginInfo.getInstance().setExtData2(meGuestDefaultColor);
		} else {
			edtName.setTextColor(ColorsUtils.getColor("#000000"));
			LoginInfo.getInstance().setExtData2("000000");
		}
		
		btnShowColorBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WindowManager windowManager = getWindowManager();
				Display display = windowManager.getDefaultDisplay();
				int screenHeight = display.getHeight();
				int screenWidth = display.getWidth();

				// The popup spans the full screen width and half its height. On a 1080x1920
				// display it is 1080x960.
				ColorSelectPopupWindow popupWindow = new ColorSelectPopupWindow(
						LoginActivity.this, screenWidth, screenHeight / 2,
						new ColorSelectPopupWindow.IColorSelected() {

							@Override
							public void selectColor(String color) {
								edtName.setTextColor(ColorsUtils.getColor(color));
								// The selected colour arrives as "#RRGGBB"; substring(1, 7) drops
								// the '#', so "#3366CC" is stored as "3366CC", the same form used
								// for the default colour.
								LoginInfo.getInstance().setExtData2(color.substring(1, 7));
							}
						});
				popupWindow.setTitleBackground(ManagerProxy.getManager(IConfigManager.class)
						.getDefaultConfig().getLoginBgColor());
				popupWindow.setTitleText(getString(R.string.nickColorTitle));
				popupWindow.setTitleTextColor(ManagerProxy.getManager(IConfigManager.class)
						.getDefaultConfig().getLoginFgColor());
				// parent is assigned at the end of initViews, which is always done before this
				// click can happen.
				popupWindow.show(parent);
			}
		});
		onlineUsers = (TextView) findViewById(R.id.current_online_users); // 当前在线用户
		onlineUsers.setText(String.format("Current Online Users:[ %d ]",
				ManagerProxy.getManager(IConfigManager.class)
						.getCurrentOnlineUserCount()));
		wvLogo = (WebView) findViewById(R.id.wv_ads);
		// The logo is an image at full width wrapped in a link to the logo URL. Both values are
		// HTML-encoded so a quote cannot end the attribute, and String.valueOf turns a null value
		// into the text "null".
		String html = "<a href=\""
				+ TextUtils.htmlEncode(String.valueOf(ManagerProxy.getManager(IConfigManager.class)
						.getDefaultConfig().getLogoURL())) + "\"> <img src=\""
				+ TextUtils.htmlEncode(String.valueOf(ManagerProxy.getManager(IConfigManager.class)
						.getDefaultConfig().getLogoImage()))
				+ "\" width=\"100%\"> </a>"; // 品牌广告
		wvLogo.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8",
				null);

		TextView tvCopyRight = (TextView) findViewById(R.id.login_copyright);
		tvCopyRight.setText(ManagerProxy.getManager(IConfigManager.class)
				.getDefaultConfig().getCopyRightText());
		parent = (RelativeLayout) findViewById(R.id.parentView);
	}

	private void initLanguage() {
		tvLanguage = (TextView) findViewById(R.id.tv_choose_language);
		tvLanguage.setTextColor(ManagerProxy.getManager(IConfigManager.class)
				.getDefaultConfig().getLoginFgColor());
		List<String> languageLists = ManagerProxy.getManager(IConfigManager.class)
				.getDefaultConfig().getSupportLanguages();
		// With a non-empty language list, a bottom dialog picker is built and one language is
		// preselected. Otherwise the configured default, or "English" if there is none, is set
		// with no picker.
		if (languageLists != null && languageLists.size() > 0) {
			final Dialog langSelectDialog = new Dialog(this,
					R.style.MyDialogTheme);
			View view = LayoutInflater.from(this).inflate(
					R.layout.dialog_singleselect, null);
			final ListView listView = (ListView) view
					.findViewById(R.id.list_items);
			final LanguageAdapter adapter = new LanguageAdapter(this,
					languageLists);
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent1,
								View view, int position, long id) {
							langSelectDialog.dismiss();
							tvLanguage.setText(adapter.getItem(position)
									.toString());
						}
					});

			langSelectDialog.setContentView(view);
			Window dialogWindow = langSelectDialog.getWindow();
			Display d = this.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高
			WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
			// A factor of 1.0 makes the dialog exactly as wide as the screen.
			p.width = (int) (d.getWidth() * 1.0); // 宽度设置为屏幕的1.0
			dialogWindow.setAttributes(p);
			dialogWindow.setGravity(Gravity.BOTTOM);
			dialogWindow.setWindowAnimations(R.style.translatestyle);
			langSelectDialog.setCanceledOnTouchOutside(true);
			tvLanguage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					langSelectDialog.show();
				}
			});
			// 设置默认选择
			String defaultLanguage = ManagerProxy
					.getManager(IConfigManager.class).getDefaultConfig()
					.getDefaultLanguage();
			// setSelection only scrolls the list to the default entry. setLanguage is what stores
			// the choice, and the label at the end reads it back from the config.
			if (defaultLanguage != null) {
				listView.setSelection(languageLists.indexOf(defaultLanguage));
				ManagerProxy.getManager(IConfigManager.class).setLanguage(
						defaultLanguage);
			} else {
				listView.setSelection(0);
				ManagerProxy.getManager(IConfigManager.class).setLanguage(
						languageLists.get(0));
			}
		} else {
			String defaultLanguage = ManagerProxy
					.getManager(IConfigManager.class).getDefaultConfig()
					.getDefaultLanguage();
			if (defaultLanguage != null) {
				ManagerProxy.getManager(IConfigManager.class).setLanguage(
						defaultLanguage);
			} else {
				ManagerProxy.getManager(IConfigManager.class).setLanguage(
						"English");
			}
		}
		// The label always shows the language the config holds after the branches above, so
		// confirm later sends back the same value unless the user picks another.
		tvLanguage.setText(ManagerProxy.getManager(IConfigManager.class)
				.getLanguage());
	}

	private void initProxyEntry() {
		
		imgEntry = (ImageView) findViewById(R.id.btn_entry);
		final IConfigManager cm = ManagerProxy.getManager(IConfigManager.class);
		List<DefaultConfig.ProxyEntry> proxyEntries = cm.getDefaultConfig().getProxyEntries();
		// The flag button and its picker appear only when proxy entries are configured; otherwise
		// the button is hidden and entryServer stays null.
		if (proxyEntries != null && proxyEntries.size() > 0) {
			// Flag images are cached in memory and on disk and decoded as RGB_565, which uses two
			// bytes per pixel.
			final DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
			imgEntry.setVisibility(View.VISIBLE);
			final Dialog entrySelectDialog = new Dialog(this,
					R.style.MyDialogTheme);
			View view = LayoutInflater.from(this).inflate(
					R.layout.dialog_singleselect, null);
			final ListView listView = (ListView) view
					.findViewById(R.id.list_items);
			final EntryAdapter adapter = new EntryAdapter(this,
					proxyEntries);
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent1,
								View view, int position, long id) {
							entrySelectDialog.dismiss();
							DefaultConfig.ProxyEntry p = (DefaultConfig.ProxyEntry) adapter.getItem(position);
							// The picked server is only remembered here; it is applied to the
							// config when confirm is pressed.
							entryServer = p.getServer();
							// The flag URL is built from the server name and the entry's short
							// name; for a short name "uk" it ends in "/images/flags/uk.gif".
							String entryUrl = "http://" + cm.getBmServerName() +"/images/flags/"+p.getShortName() + ".gif";
							ImageLoader.getInstance().displayImage(entryUrl, imgEntry, options);;
						}
					});

			entrySelectDialog.setContentView(view);
			Window dialogWindow = entrySelectDialog.getWindow();
			Display d = this.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高
			WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
			p.width = (int) (d.getWidth() * 1.0); // 宽度设置为屏幕的1.0
			dialogWindow.setAttributes(p);
			dialogWindow.setGravity(Gravity.BOTTOM);
			dialogWindow.setWindowAnimations(R.style.translatestyle);
			entrySelectDialog.setCanceledOnTouchOutside(true);
			imgEntry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					entrySelectDialog.show();
				}
			});
			// 设置默认选择
			DefaultConfig.ProxyEntry entry = proxyEntries.get(0);
			String entryUrl = "http://" + cm.getBmServerName() +"/images/flags/"+entry.getShortName() + ".gif";
			ImageLoader.getInstance().displayImage(entryUrl, imgEntry, options);;
			
		} else {
			imgEntry.setVisibility(View.GONE);
		}
		
	}

	/**
	 * With a non-empty password, the UID must parse as an int and is moved into the configured
	 * range iOPFrom..iOPTo. With an empty password, the value is a guest nick name and is sent
	 * unchanged. Each rejection dismisses the loading dialog that confirm showed.
	 */
	private void LoginRequest(String uid, String password) {
		if (password != null && password.length() > 0) {
			int uid4Login;
			try {
				uid4Login = Integer.parseInt(uid);
			} catch (NumberFormatException e) {
				progressDialog.dismiss();
				UIUtils.toast(this.getActivity(), "Wrong Uid");
				return;
			}
			int iOPFrom = ManagerProxy.getManager(IConfigManager.class).getDefaultConfig()
					.getConfigIntValue("iOPFrom");
			int iOPTo = ManagerProxy.getManager(IConfigManager.class).getDefaultConfig()
					.getConfigIntValue("iOPTo");
			// Positive UIDs below the range are treated as offsets. With iOPFrom 1000 and iOPTo
			// 1999, "20" becomes 1020 and passes, while 2500 and 0 fail the range check below.
			if (uid4Login < iOPFrom && uid4Login > 0) {
				uid4Login += iOPFrom;
			}
			if (uid4Login < iOPFrom || uid4Login > iOPTo) {
				progressDialog.dismiss();
				UIUtils.toast(this.getActivity(), "Wrong Uid");
				return;
			}
			uid = Integer.toString(uid4Login);
		}

		// The login continues asynchronously; its progress and result return through
		// chatConfigEvent and loginEvent.
		ManagerProxy.getManager(IConfigManager.class)
				.performChatConfigRequest(uid, password);
	}
	
	/**
	 * The request callbacks update the loading prompt, and the failure callbacks show the error
	 * code and reason and close the dialog. The success callbacks do nothing, leaving the dialog
	 * open until loginEvent reports the outcome.
	 */
	private IChatConfigEvent chatConfigEvent = new IChatConfigEvent() {

		@Override
		public void onLoadConfigSuccess() {
		}

		@Override
		public void onLoadConfigFailed(int code, String reason) {
			UIUtils.toast(getActivity(), "Error #" + code + ": " + reason);
			progressDialog.dismiss();
		}

		@Override
		public void onLoadConfigRequest() {
			progressDialog.setPrompt("Loading chatconfig ...");
		}

		@Override
		public void onLoadWarrantSuccess() {
		}

		@Override
		public void onLoadWarrantFailed(int code, String reason) {
			UIUtils.toast(getActivity(), "Error #" + code + ": " + reason);
			progressDialog.dismiss();
		}

		@Override
		public void onLoadWarrantRequest() {
			progressDialog.setPrompt("Getting Warrant ...");
		}

		@Override
		public void onLoadWarrantOutdate(int code, final String upgradeurl) {
			new AlertDialog.Builder(getActivity())
					.setCancelable(true)
					.setTitle("Upgrade needed")
					.setMessage(
							"Do you want to go to Google PlayStore and upgrade your application which is outdated?")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialoginterface, int i) {
									if (i == DialogInterface.BUTTON_POSITIVE) {
										Uri uri = Uri.parse(upgradeurl);
										Intent it = new Intent(
												Intent.ACTION_VIEW, uri);
										startActivity(it);
										
									}
									dialoginterface.dismiss();
								}
							}).setNegativeButton("Cancel", null).create()
					.show();
			progressDialog.dismiss();
		}
	};
	
	/**
	 * A successful login opens the chat room and finishes this activity, so back navigation does
	 * not return to the login form. A failure keeps the form open for another try.
	 */
	private ILoginEvent loginEvent = new ILoginEvent() {

		@Override
		public void onLoginSuccess() {
			LogUtils.i(TAG, "Login success.");

			progressDialog.dismiss();

			NavigationUtils.toChatRoom(getActivity());
			finish();
		}

		@Override
		public void onLoginFailed(BMInMsgError e) {
			LogUtils.i(TAG, "Login failed.");
			// The toast shows the description that ErrorCode.getErrorDesp gives for the received
			// error's content.
			Toast.makeText(LoginActivity.this,
					ErrorCode.getErrorDesp(e.P1.content), Toast.LENGTH_SHORT)
					.show();

			progressDialog.dismiss();
		}
	};
	

	/**
	 * Lists the configured language names for the picker. getItem returns the String itself, which
	 * the item click listener turns back into label text.
	 */
	class LanguageAdapter extends BaseAdapter {
		private Context context;
		private List<String> mData;

		public LanguageAdapter(Context context, List<String> mData) {
			super();
			this.context = context;
			this.mData = mData;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			public TextView tvLanguage;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated only when there is no recycled view; reused rows keep their
			// TextView in the tag, so findViewById runs once per row view.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.dialog_singleselect_item, null);
				holder = new ViewHolder();
				holder.tvLanguage = (TextView) convertView
						.findViewById(R.id.tv_itemname);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tvLanguage.setText(mData.get(position));

			return convertView;
		}

	}
	
	/**
	 * Lists the proxy entries by name. getItem returns the DefaultConfig.ProxyEntry itself, which
	 * the click listener casts back to read its server and short name.
	 */
	class EntryAdapter extends BaseAdapter {
		private Context context;
		private List<DefaultConfig.ProxyEntry> mData;

		public EntryAdapter(Context context, List<DefaultConfig.ProxyEntry> mData) {
			super();
			this.context = context;
			this.mData = mData;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			public TextView tvEntryName;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.dialog_singleselect_item, null);
				holder = new ViewHolder();
				holder.tvEntryName = (TextView) convertView
						.findViewById(R.id.tv_itemname);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tvEntryName.setText(mData.get(position).getName());

			return convertView;
		}
	}
}
