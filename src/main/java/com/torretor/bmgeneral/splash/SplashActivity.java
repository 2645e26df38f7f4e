/*
 * Startup screen that requests any missing runtime permissions, initializes shared services, then
 * decides where to go. Once all permissions are granted, doLaunch sets up HTTP, the managers,
 * logging and the image loader, and applies login details from a VIEW intent. It then either
 * requests the default config from a dedicated site URL stored encrypted in app metadata, shows
 * the loading dialog when the config manager auto-connects, or shows the site list after a delay.
 * Config, warrant and login progress arrives through four listeners registered in onCreate; these
 * update the dialog text and route to the login screen, the chat room list or the site list.
 * Failures go to the login screen when a dedicated URL is known, otherwise to the site list.
 */
package com.torretor.bmgeneral.splash;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;
import android.widget.Toast;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.IChatConfigEvent;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.config.IDefaultConfigEvent;
import com.torretor.bmcore.manager.login.ILoginEvent;
import com.torretor.bmcore.manager.room.ILogoutEvent;
import com.torretor.bmcore.model.LoginInfo;
import com.torretor.bmcore.protocol.ErrorCode;
import com.torretor.bmcore.protocol.message.in.BMInMsgError;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.util.NavigationUtils;
import com.torretor.common.event.EventCenter;
import com.torretor.common.http.HttpManager;
import com.torretor.common.util.DeviceUtils;
import com.torretor.common.util.crypt.DES3Utils;
import com.torretor.common.util.file.FileUtils;
import com.torretor.common.util.log.LogUtils;
import com.torretor.common.util.ui.UIUtils;
import com.loopj.android.http.Base64;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/***
 * SplashActivity.java <br/>
 * 闪屏页面，显示logo，和一个进度条表示进入配置状态 <br/>
 */

public class SplashActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private final static String TAG = "SplashActivity";
    /**
     * Identifies the single batched permission request when its result comes back in
     * onRequestPermissionsResult.
     */
    private final static int ALL_PERMISSION_REQUEST_CODE = 127;

    /**
     * Delay, in milliseconds, before the site list is shown when there is nothing to auto-connect.
     */
    private final static int SPLASH_DELAY_MILLIS = 3000;
    private Dialog progressDialog;

    /**
     * Built in onCreate: the count of missing permissions and their names joined with commas.
     * dealWithResult compares the grant results against this count.
     */
    private int iPermissionCount = 0;
    private String strPermissions = "";
    /**
     * Stays null when the app metadata has no dedicated site. While it is null, every failure
     * handler sends the user to the site list instead of the login screen.
     */
    private String dedicatedURL;

    private IDefaultConfigEvent defaultConfigEvent = new IDefaultConfigEvent() {
        @Override
        public void onLoadDefaultConfigRequest() {
            setProgresDialogText("Loading defaultconfig ...");
        }

        @Override
        public void onLoadDefaultConfigSuccess() {

            // If autoLogin returns true, the dialog stays up and loginEvent handles the outcome.
            // Otherwise the login screen opens with an empty site name and URL.
            if(ManagerProxy.getManager(IConfigManager.class).autoLogin()) {
                progressDialog.show();
            } else {
                progressDialog.dismiss();
                NavigationUtils.toLoginActivityWithBundle(SplashActivity.this, "","");
                SplashActivity.this.finish();
            }
        }

        @Override
        public void onLoadDefaultConfigFailed(int code,String msg) {
            UIUtils.toast(SplashActivity.this, "Error #" + code + ": " + msg);
            progressDialog.dismiss();
            if(dedicatedURL != null) {
                // With a dedicated URL the user stays on this screen. The non-cancelable dialog
                // offers only Retry, which repeats the default config request with the same URL
                // and shows the loading dialog again.
                AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                builder.setMessage("Cannot access the server. Please try later.")
                        .setCancelable(false)
                        .setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ManagerProxy.getManager(IConfigManager.class).performDefaultConfigRequest(dedicatedURL);
                                progressDialog.show();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                NavigationUtils.toWebSiteList(SplashActivity.this);
                SplashActivity.this.finish();
            }
        }
    };

    private IChatConfigEvent chatConfigEvent = new IChatConfigEvent() {
        @Override
        public void onLoadConfigRequest() {
            setProgresDialogText("Loading chatconfig ...");
        }

        @Override
        public void onLoadConfigSuccess() {
        }

        @Override
        public void onLoadConfigFailed(int code,String msg) {
            UIUtils.toast(SplashActivity.this, "Error #" + code + ": " + msg);
            progressDialog.dismiss();
            if(dedicatedURL != null) {
                // The login screen opens prefilled with the site name from the default config and
                // the dedicated URL.
                String strSiteName = ManagerProxy.getManager(IConfigManager.class).getDefaultConfig().getSiteName();
                NavigationUtils.toLoginActivityWithBundle(SplashActivity.this, strSiteName, dedicatedURL);
                SplashActivity.this.finish();
            } else {
                NavigationUtils.toWebSiteList(SplashActivity.this);
                SplashActivity.this.finish();
            }
        }

        @Override
        public void onLoadWarrantRequest() {
            setProgresDialogText("Getting Warrant ...");
        }

        @Override
        public void onLoadWarrantSuccess() {
        }

        @Override
        public void onLoadWarrantFailed(int code,String msg) {
            UIUtils.toast(SplashActivity.this, "Error #" + code + ": " + msg);
            progressDialog.dismiss();

            if(dedicatedURL != null) {
                String strSiteName = ManagerProxy.getManager(IConfigManager.class).getDefaultConfig().getSiteName();
                NavigationUtils.toLoginActivityWithBundle(SplashActivity.this, strSiteName, dedicatedURL);
                SplashActivity.this.finish();
            } else {
                NavigationUtils.toWebSiteList(SplashActivity.this);
                SplashActivity.this.finish();
            }
        }

        @Override
        public void onLoadWarrantOutdate(int code, String msg) {
            // An outdated warrant is handled exactly like a failed one.
            onLoadWarrantFailed(code, msg);
        }
    };

    private ILoginEvent loginEvent = new ILoginEvent() {
        @Override
        public void onLoginSuccess() {
            LogUtils.d(TAG, "Login success");
            progressDialog.dismiss();
            // A successful login goes straight to the chat room list, and the splash screen
            // closes.
            NavigationUtils.toChatRoom(SplashActivity.this);
            SplashActivity.this.finish();
        }

        @Override
        public void onLoginFailed(BMInMsgError msg) {
            LogUtils.d(TAG, "Login failed.");
            // msg.P1.content holds an error code that is turned into readable text for the toast.
            Toast.makeText(SplashActivity.this, ErrorCode.getErrorDesp(msg.P1.content), Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
            if(dedicatedURL != null) {
                String strSiteName = ManagerProxy.getManager(IConfigManager.class).getDefaultConfig().getSiteName();
                NavigationUtils.toLoginActivityWithBundle(SplashActivity.this, strSiteName, dedicatedURL);
                SplashActivity.this.finish();
            } else {
                NavigationUtils.toWebSiteList(SplashActivity.this);
                SplashActivity.this.finish();
            }
        }

    };

    private ILogoutEvent logoutEvent = new ILogoutEvent() {
        @Override
        public void onLogout(String reason) {
            LogUtils.d(TAG, "Logout on login.");
            UIUtils.toast(SplashActivity.this, reason);
            progressDialog.dismiss();
            if(dedicatedURL != null) {
                String strSiteName = ManagerProxy.getManager(IConfigManager.class).getDefaultConfig().getSiteName();
                NavigationUtils.toLoginActivityWithBundle(SplashActivity.this, strSiteName, dedicatedURL);
            } else {
                NavigationUtils.toWebSiteList(SplashActivity.this);
            }
            // finish runs after whichever navigation was chosen.
            SplashActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        TextView tvVersion = (TextView) findViewById(R.id.tv_splash_verison);
        // Shows the version name followed by the version code in parentheses, for example
        // "1.2(12)".
        tvVersion.setText(DeviceUtils.getVersionName(this) + "(" + DeviceUtils.getVersionCode(this) + ")");

        // Listeners are registered before doLaunch can trigger any config event. onDestroy removes
        // all of them by source.
        EventCenter.addListenerWithSource(this, defaultConfigEvent);
        EventCenter.addListenerWithSource(this, chatConfigEvent);
        EventCenter.addListenerWithSource(this, loginEvent);
        EventCenter.addListenerWithSource(this, logoutEvent);
        // The dialog must exist before doLaunch, which may show it.
        initLoadingDialog();

        // Request permission
        // For ACCESS_FINE_LOCATION
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Each missing permission is appended with a trailing comma. For example, if only
            // camera and audio are missing, the string becomes
            // "android.permission.CAMERA,android.permission.RECORD_AUDIO," and the count becomes
            // 2.
            strPermissions += Manifest.permission.ACCESS_FINE_LOCATION + ",";
            iPermissionCount++;
        }

        // For WRITE_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            strPermissions += Manifest.permission.WRITE_EXTERNAL_STORAGE + ",";
            iPermissionCount++;
        }

        // For READ_PHONE_STATE
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            strPermissions += Manifest.permission.READ_PHONE_STATE + ",";
            iPermissionCount++;
        }

        // For CAMERA
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            strPermissions += Manifest.permission.CAMERA + ",";
            iPermissionCount++;
        }

        // For RECORD_AUDIO
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            strPermissions += Manifest.permission.RECORD_AUDIO + ",";
            iPermissionCount++;
        }

        if (iPermissionCount > 0) {
            // split(",") drops the trailing empty string, so the array length equals
            // iPermissionCount.
            ActivityCompat.requestPermissions(this, strPermissions.split(","), ALL_PERMISSION_REQUEST_CODE);
        } else {
            // When every permission is already granted, the app launches at once without waiting
            // for a callback.
            doLaunch();
        }
    }

    private void initLoadingDialog() {
        progressDialog = new Dialog(this, R.style.progress_dialog);
        progressDialog.setContentView(R.layout.loading_dialog);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Not cancelable, so the back key cannot dismiss the dialog while a request is running.
        progressDialog.setCancelable(false);
        TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
        msg.setText("Loading...");
    }

    /**
     * Replaces the dialog message; the config listeners call this to show the current stage.
     */
    private void setProgresDialogText(String text) {
        TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
        msg.setText(text);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressDialog.dismiss();
        // Removes all four listeners registered with this activity as source.
        EventCenter.removeSource(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        dealWithResult(requestCode,grantResults);
    }

    private void dealWithResult(int requestCode, int[] grantResults){
        if (requestCode == ALL_PERMISSION_REQUEST_CODE) {
            // Make sure all permission is granted
            int iCnt = 0;
            // The loop stops at the first denial or at the end of a shorter result array. For
            // example, with three requested and results [granted, denied, granted], iCnt is 1.
            // With an empty array from an interrupted request, iCnt is 0. Both cases lead to the
            // permission screen.
            for(; iCnt < iPermissionCount && iCnt < grantResults.length; iCnt++) {
                if(grantResults[iCnt] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
            }

            if(iCnt == iPermissionCount) {
                doLaunch();
            } else {
                // This activity is not finished here.
                NavigationUtils.toPermissionActivity(this);
            }
        }

    }

    private void doLaunch() {
        // HTTP and the managers are set up first, because every ManagerProxy.getManager call below
        // depends on them. This method runs only once all permissions are granted.
        HttpManager.init(this);
        ManagerProxy.loadAllManagers(this);

        // The log file is named after the device's unique id, and this must be set before
        // initialize opens the log directory.
        LogUtils.sOptions.logFileName = DeviceUtils.getUniqueId(this);
        LogUtils.initialize(FileUtils.getLogDir());

        //For ImageLoder
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(config);

        //Dealwith Intent
        if(Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            Uri openURL = getIntent().getData();
            if(openURL != null) {
                String strUID = openURL.getQueryParameter("uid");
                String strPass = openURL.getQueryParameter("pass");
                String strColor = openURL.getQueryParameter("color");
                String strServer = openURL.getQueryParameter("server");
                String strSite = openURL.getQueryParameter("site");

                ManagerProxy.getManager(IConfigManager.class).setServer(strServer);
                ManagerProxy.getManager(IConfigManager.class).setSite(strSite);
                ManagerProxy.getManager(IConfigManager.class).setLoginName(strUID);
                if(strPass != null) {
                    byte[] strBase64Byte = Base64.decode(strPass,Base64.DEFAULT);
                    ManagerProxy.getManager(IConfigManager.class).setLoginPass(new String(strBase64Byte));
                }

                if(strColor != null) {
                    // The color parameter is kept in LoginInfo as its second extra data field.
                    LoginInfo.getInstance().setExtData2(strColor);
                }
            }
        }

        //Check Dedicate site or not
        String dedicateMetadata = DeviceUtils.getApplicationMetadata(this,"TORRETOR_DEDICATE_SITE");
        // Without this metadata the normal flow below is used.
        if(dedicateMetadata != null) {
            //Dedicate site: first 16 hex chars are the key, the rest is the encrypted URL
            byte[] bKey = DES3Utils.hexString2Byte(dedicateMetadata.substring(0,16));

            byte[] bURLData = DES3Utils.desedeDecrypt(DES3Utils.hexString2Byte(dedicateMetadata.substring(16,dedicateMetadata.length())),bKey);
            dedicatedURL = new String(bURLData);
            if(dedicatedURL.startsWith("http://")) {
                //Config
                ManagerProxy.getManager(IConfigManager.class).performDefaultConfigRequest(dedicatedURL);
                progressDialog.show();
            } else {
                LogUtils.e(TAG, "Failed to get dedicate url.");
                LogUtils.e(TAG,"Please update TORRETOR_DEDICATE_SITE.");
            }
        } else {
            // When autoConnect returns true, the dialog is shown and the config events drive the
            // rest of the flow.
            if(ManagerProxy.getManager(IConfigManager.class).autoConnect()) {
                progressDialog.show();
            } else {
                // The Handler is created on the main thread, so after SPLASH_DELAY_MILLIS the site
                // list opens and this screen finishes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NavigationUtils.toWebSiteList(SplashActivity.this);
                        SplashActivity.this.finish();
                    }
                }, SPLASH_DELAY_MILLIS);
            }

        }
    }

}
