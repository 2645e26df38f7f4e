/*
 * Shows a permission document in a WebView, loading the Arabic page when the device language is
 * Arabic and the English page otherwise.
 */
package com.torretor.bmgeneral;

import android.os.Bundle;
import android.webkit.WebView;

import java.util.Locale;

public class PermissionActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permission);
		String pre = "http://www.chatvendor.example/chatapp/";
		String dir = "permission_";
		String suffix = "en.html";
		
		// getLanguage returns only the language code, so "ar" matches every Arabic locale whatever
		// its region.
		String lang = Locale.getDefault().getLanguage();
		if("ar".equals(lang)){
			suffix = "ar.html";
		}
		WebView webView = (WebView) findViewById(R.id.permission_doc);
		webView.loadUrl(pre+dir+suffix);
	}
}
