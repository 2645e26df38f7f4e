/*
 * Shows a URL in a JavaScript-enabled WebView inside the chat tab area, under a title bar tinted
 * with the app background colour. newInstance stores the URL and the id of the opening screen in
 * the fragment arguments, and initView reads both back. Links followed in the page load in the
 * same WebView. The back button returns to a new ToolsFragment only when the opening id is the
 * tools id.
 */
package com.torretor.bmgeneral.chat;

import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmgeneral.R;

public class WebFragment extends TabHostStatusFragment {
    private static final String TAG = "WebFragment";
    /**
     * Callers pass one of these ids to mark the opening screen; only the tools id is acted on
     * here.
     */
    public static final int FRAMENT_ID_TOOLS = 3;
    public static final int FRAMENT_ID_CHAT = 1;
    public static final int FRAMENT_ID_PM = 2;
    private WebView offlineBanWeb;

    /**
     * The "URL" and "FRAGMENT_ID" keys are read back in initView, so the fragment needs these
     * arguments before its view is created.
     */
    public static WebFragment newInstance(String webUrl, int frament_id) {
        WebFragment f = new WebFragment();

        Bundle args = new Bundle();
        args.putString("URL", webUrl);
        args.putInt("FRAGMENT_ID", frament_id);
        f.setArguments(args);

        return f;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
        View listView = inflater.inflate(R.layout.fragment_web, null);
		initView(listView);
        return listView;
    }

    private void initView(View view) {
	    view.findViewById(R.id.web_title_bar).setBackgroundColor(ManagerProxy.getManager(IConfigManager.class).getChatConfig().getAppBgColor());
	    view.findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
				// For the chat or PM ids the back button does nothing.
				if (getArguments().getInt("FRAGMENT_ID") == FRAMENT_ID_TOOLS) {
					setToolsFragment();
				}
		    }
	    });
        offlineBanWeb = (WebView) view.findViewById(R.id.web_content);
        String url = getArguments().getString("URL");
        offlineBanWeb.getSettings().setJavaScriptEnabled(true);
        offlineBanWeb.loadUrl(url);
	    offlineBanWeb.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			    // Every followed link is loaded in this same WebView, and returning true stops the
			    // system from handling it.
			    view.loadUrl(url);
			    return true;
		    }

		    @Override
		    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			    // Accept only certificates whose issuer name mentions TorreTor
			    if (error.getCertificate().getIssuedBy().getDName().contains("TorreTor")) {
				    handler.proceed();
			    } else {
				    handler.cancel();
			    }
		    }
	    });
    }

    /**
     * A fresh ToolsFragment replaces the tab content with no back-stack entry, so the earlier
     * tools state is not restored.
     */
    private void setToolsFragment() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ToolsFragment toolsFragment = new ToolsFragment();
        ft.replace(R.id.realtabcontent, toolsFragment);
        ft.commit();
    }

    private void setChatFragment() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ChatFragment chatFragment = new ChatFragment();
        ft.replace(R.id.realtabcontent, chatFragment);
        ft.commit();
    }

    private void setPmListFragment() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        PmListFragment pmListFragment = new PmListFragment();
        ft.replace(R.id.realtabcontent, pmListFragment);
        ft.commit();
    }
}
