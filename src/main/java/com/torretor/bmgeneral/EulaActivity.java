/*
 * Shows the end user license agreement in a WebView under a title bar themed from the chat
 * configuration, with a translated title and Return label. The page URL joins the EULA_URL
 * application metadata value, the prefix EULA_ and a language code from the device locale. Tapping
 * Return finishes the activity.
 */
package com.torretor.bmgeneral;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.torretor.bmcore.config.ChatConfig;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.translation.ITranslationManager;
import com.torretor.common.util.DeviceUtils;
import com.torretor.common.util.log.LogUtils;

import java.util.Locale;

public class EulaActivity extends BaseActivity {
    private final String TAG = "EulaActivity";

    private TextView tvReturn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);
        // Both managers come from ManagerProxy. The config supplies the title bar's background and
        // text colours.
        ITranslationManager translationManager = ManagerProxy.getManager(ITranslationManager.class);
        IConfigManager configManager = ManagerProxy.getManager(IConfigManager.class);
        ChatConfig config = configManager.getChatConfig();
        findViewById(R.id.title_bar).setBackgroundColor(config.getAppBgColor());
        ((TextView) findViewById(R.id.tv_title)).setTextColor(config.getAppFgColor());
        ((TextView)findViewById(R.id.tv_title)).setText(translationManager.translate("End User License Agreement"));
        tvReturn = (TextView) findViewById(R.id.tv_return);
        tvReturn.setText(translationManager.translate("Return"));
        tvReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView wvEula = (WebView) findViewById(R.id.wv_eula);
        String hostName = DeviceUtils.getApplicationMetadata(getActivity(), "EULA_URL");
        String lang = Locale.getDefault().getLanguage();
        // Only English and Arabic EULAs exist; fall back to English otherwise
        if (!"en".equals(lang) && !"ar".equals(lang)) {
            lang = "en";
        }
        // No separator is inserted, so the metadata value must end with its own. For example, a
        // French locale gives that value followed by EULA_en.html.
        String url = hostName + "EULA_" + lang + ".html";
        LogUtils.d(TAG, "Loading EULA from %s" + url);
        wvEula.loadUrl(url);
        wvEula.setFindListener(new WebView.FindListener() {
            @Override
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                LogUtils.d(TAG, "Loaded EULA.");
            }
        });
    }
}
