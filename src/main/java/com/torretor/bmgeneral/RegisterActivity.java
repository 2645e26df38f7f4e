/*
 * Opens the current site's registration page in a WebView, building the HTTPS address from the
 * server name and site name held by IConfigManager.
 */
package com.torretor.bmgeneral;

import android.os.Bundle;
import android.webkit.WebView;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.IConfigManager;

public class RegisterActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		String link = "https://"+ManagerProxy.getManager(IConfigManager.class).getBmServerName()+"/"+ManagerProxy.getManager(IConfigManager.class).getBmSiteName()+"/register.asp";
		WebView webView = (WebView) findViewById(R.id.register_doc);
		webView.loadUrl(link);
	}
}
