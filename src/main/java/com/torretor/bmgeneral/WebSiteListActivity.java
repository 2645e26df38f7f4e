/*
 * Shows a list of sites and lets the user pick one or type a URL. The list combines favourites
 * stored in preferences with sites and banner images read from a remote XML index. Either choice
 * shows the loading dialog and asks the config manager for that site's default config. The result
 * arrives through the listener registered in addEvents, which opens the login screen and finishes
 * this activity on success, or shows the error on failure. The index is fetched in onStart until
 * one parse succeeds.
 */
package com.torretor.bmgeneral;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.ConfigManager;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.config.IDefaultConfigEvent;
import com.torretor.bmcore.model.site.Site;
import com.torretor.bmgeneral.util.NavigationUtils;
import com.torretor.common.event.EventCenter;
import com.torretor.common.http.AsyncHttpRequest;
import com.torretor.common.http.AsyncHttpRequestHandler;
import com.torretor.common.http.HttpManager;
import com.torretor.common.util.log.LogUtils;
import com.torretor.common.util.pref.Preference;
import com.torretor.common.util.ui.UIUtils;
import com.torretor.imageindicator.ImageIndicatorView;
import com.torretor.imageindicator.network.NetworkImageIndicatorView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WebSiteListActivity extends BaseActivity {
    private final String TAG = this.getClass().getSimpleName();
    private Dialog progressDialog;

    private EditText etInput;
    private Button btnConfirm;
    private ListView listView;
    private NetworkImageIndicatorView niivBanner;

    /**
     * Set true only after the index has been fetched and parsed without an exception; while it is
     * false, each onStart fetches again.
     */
    private boolean bWebsiteListInited;

    /**
     * Banner image URLs, kept parallel to imageLinkStrs so that the link at a position belongs to
     * the image at the same position. Being static, this list is shared by every instance of this
     * activity and is replaced whenever an index document starts parsing.
     */
    private static List<String> imageStrs;
    private List<String> imageLinkStrs;

    /**
     * Site picked from the list; its URL is what the default config request receives.
     */
    private Site selectedSite;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_site_list);

        initHeader();
        initListView();
        initLoadingDialog();
        bWebsiteListInited = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A failed fetch or parse leaves the flag false, so coming back to this activity retries
        // the fetch.
        if (!bWebsiteListInited)
            getSiteList();
    }

    @Override
    protected void onDestroy() {
        progressDialog.dismiss();

        super.onDestroy();
    }

    @Override
    protected void addEvents() {
        super.addEvents();

        // Config requests started by the button or by a list row report back through this
        // listener.
        EventCenter.addListenerWithSource(this, new IDefaultConfigEvent() {
            @Override
            public void onLoadDefaultConfigSuccess() {
                NavigationUtils.toLoginActivityWithBundle(getActivity(), "", "");
                WebSiteListActivity.this.finish();
            }

            @Override
            public void onLoadDefaultConfigFailed(int errorCode, String message) {
                // Dismissing the dialog gives the screen back to the user so another site can be
                // tried.
                progressDialog.dismiss();
                UIUtils.toast(getActivity(), "Error #" + errorCode + ": " + message);
            }

            @Override
            public void onLoadDefaultConfigRequest() {
                return;
            }
        });
    }

    private void initHeader() {
        etInput = (EditText)findViewById(R.id.edit_chat);
        btnConfirm = (Button)findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String site = etInput.getText().toString();

                if (ConfigManager.DEBUG && site.length() == 0){
                    site = "http://testbed.sample.example/demo";
                    etInput.setText(site);
                }
                if(!site.startsWith("http://"))
                    site = "http://"+site;
                if (TextUtils.isEmpty(site) || site.split("/").length != 4) {
                    Toast.makeText(getActivity(), "Please input a valid site URL.", Toast.LENGTH_SHORT).show();
                    return;
                }

                ((TextView)progressDialog.findViewById(R.id.id_tv_loadingmsg)).setText("Loading defaultconfig ...");
                progressDialog.show();

                // The request is asynchronous; its outcome comes back through the
                // IDefaultConfigEvent listener registered in addEvents.
                ManagerProxy.getManager(IConfigManager.class).performDefaultConfigRequest(site);
            }
        });

        //make button focus
        btnConfirm.setFocusable(true);
        btnConfirm.setFocusableInTouchMode(true);

        // Giving the button initial focus keeps focus off the text field when the screen opens.
        btnConfirm.requestFocus();
        btnConfirm.requestFocusFromTouch();
    }

    /**
     * Built once in onCreate and reused by every loading step. Callers set the message on its
     * id_tv_loadingmsg view before showing it.
     */
    private void initLoadingDialog() {
        progressDialog = new Dialog(this, R.style.progress_dialog);
        progressDialog.setContentView(R.layout.loading_dialog);
        Window window = progressDialog.getWindow();
        // A transparent window background leaves only the loading layout visible.
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Called only after a successful index parse, when imageStrs and imageLinkStrs have been
     * filled.
     */
    private void initImageBanner() {
        niivBanner = (NetworkImageIndicatorView) findViewById(R.id.banner);
        niivBanner.setOnItemClickListener(new ImageIndicatorView.OnItemClickListener() {
            @Override
            public void OnItemClick(View view, int position) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                // The position indexes imageLinkStrs, which is built in step with imageStrs, so
                // each banner opens its own link with whatever app handles VIEW for that URI.
                Uri content_url = Uri.parse(imageLinkStrs.get(position));
                intent.setData(content_url);
                startActivity(intent);
            }
        });

        niivBanner.setupLayoutByImageUrl(imageStrs);
        niivBanner.show();
    }
    private void initListView() {
        listView = (ListView)findViewById(R.id.lv_web_site);

        // The adapter starts empty; getSiteList fills it and refreshes the list.
        final WebSiteAdapter adapter = new WebSiteAdapter(this);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int index, long id) {
                ((TextView)progressDialog.findViewById(R.id.id_tv_loadingmsg)).setText("Loading defaultconfig ...");
                progressDialog.show();
                // The row index maps straight into the adapter's list: favourites come first, then
                // index sites in document order.
                selectedSite = (Site) adapter.getItem(index);
                ManagerProxy.getManager(IConfigManager.class).performDefaultConfigRequest(selectedSite.getUrl());
            }
        });
    }

    private void getSiteList() {
        final String uri = "http://www.sample.example/app/sitesindex.xml";

        final WebSiteAdapter adapter = (WebSiteAdapter) listView.getAdapter();
        // Clearing first keeps a repeated fetch from stacking duplicate rows.
        adapter.clearSites();
        adapter.notifyDataSetChanged();

        ((TextView)progressDialog.findViewById(R.id.id_tv_loadingmsg)).setText("Loading Sites Index ...");
        progressDialog.show();

        HttpManager.get(uri, new AsyncHttpRequestHandler() {
            @Override
            public void onSuccess(AsyncHttpRequest request) {
                LogUtils.d(TAG, "Successful to load site index.");

                byte[] responseData = request.getResponseData();

                // Add favourited sites
                Preference preference = ManagerProxy.getManager(IConfigManager.class).getFavouritedPreference();
                // Each stored preference entry becomes a favourited site, with the entry's value
                // and key passed to Site in that order. They are added before the index so that
                // duplicates coming from the index can be skipped.
                if (preference != null) {
                    Iterator it = preference.getAll().entrySet().iterator();
                    while(it.hasNext()) {
                        Map.Entry pairs = (Map.Entry) it.next();
                        Site fsite = new Site((String) pairs.getValue(), (String) pairs.getKey(), true, false);
                        adapter.addSite(fsite);
                    }
                }

                // Add sites parsed from sitesindex.xml
                try {
                    // The response is read as a pull stream. Image and Site tags are read by
                    // attribute position (the second and third attributes), not by attribute name.
                    XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
                    xmlPullParser.setInput(new ByteArrayInputStream(responseData), "Utf8");
                    int event = xmlPullParser.getEventType();
                    // Counts every Image and Site tag, including Site tags skipped as duplicates,
                    // so the logged number is tags seen rather than rows added.
                    int count = 0;
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_DOCUMENT:
                                // The banner lists are recreated for each document, so a reload
                                // replaces them instead of appending to them.
                                imageStrs = new ArrayList<String>();
                                imageLinkStrs = new ArrayList<String>();
                                break;
                            case XmlPullParser.START_TAG:
                                String nodeName = xmlPullParser.getName();
                                if ("Image".equals(nodeName)) {
                                    imageStrs.add(xmlPullParser.getAttributeValue(1).trim());
                                    imageLinkStrs.add(xmlPullParser.getAttributeValue(2).trim());
                                    LogUtils.d(TAG, "Image: " + xmlPullParser.getAttributeValue(2).trim());
                                    count++;
                                }

                                if ("Site".equals(nodeName)) {
                                    Site site = new Site(xmlPullParser.getAttributeValue(1).trim(), xmlPullParser.getAttributeValue(2).trim(), false, true);
                                    // The duplicate check goes through List.contains, so it relies
                                    // on Site's equals. A site already added from favourites keeps
                                    // its favourited entry.
                                    if (!adapter.isExistSite(site)){
                                        adapter.addSite(site);
                                        LogUtils.i(TAG, "Site: " + xmlPullParser.getAttributeValue(2).trim() + "," + xmlPullParser.getAttributeValue(1).trim());
                                    }else
                                        LogUtils.i(TAG, "Site alread exist, maybe been favourited.");
                                    count++;
                                }
                        }
                        event = xmlPullParser.next();
                    }
                    LogUtils.d(TAG, "Got %d sites from site index.", count);
                    // The banner is set up and the flag is set only after the whole document
                    // parses. If an exception is thrown, the rows added so far are still shown,
                    // but the flag stays false.
                    initImageBanner();
                    adapter.notifyDataSetChanged();
                    // hide keeps the dialog for reuse; onDestroy is where it is dismissed.
                    progressDialog.hide();
                    bWebsiteListInited = true;
                } catch (Exception e) {
                    LogUtils.e(TAG, "Fail to parse site index. Exception: " + e);
                    adapter.notifyDataSetChanged();
                    progressDialog.hide();
                }
            }

            @Override
            public void onFailure(AsyncHttpRequest request, Throwable e) {
                LogUtils.e(TAG, "Failed to load site index.");

                // Nothing is added on a network failure, and the flag stays false, so the next
                // onStart retries.
                progressDialog.hide();
            }
        });
    }

    /**
     * Adapter over an in-memory list of Site objects kept in insertion order; each row's id is its
     * position.
     */
    class WebSiteAdapter extends BaseAdapter {
        private Context context;
        private List<Site> sites;
        public WebSiteAdapter(Context context) {
            this.context = context;
            sites = new ArrayList<Site>();
        }

        public void addSite(Site site) {
            sites.add(site);
        }

        public String getSiteName(int index) {
            return sites.get(index).getName();
        }

        public String getSiteUrl(int index) {
            return sites.get(index).getUrl();
        }

        public void clearSites() {
            sites.clear();
        }

        public boolean isExistSite(Site site){
            return sites.contains(site);
        }

        @Override
        public int getCount() {
            return sites.size();
        }

        @Override
        public Object getItem(int i) {
            return sites.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Recycled rows reuse their ViewHolder from the view tag, so findViewById runs only when a
         * row is first inflated.
         */
        @Override
        public View getView(int i, View contentView, ViewGroup viewGroup) {
            ViewHolder holder;
            if (contentView == null) {
                contentView = LayoutInflater.from(context).inflate(R.layout.item_web_site_list, null);
                holder = new ViewHolder();
                holder.tvServerName = (TextView) contentView.findViewById(R.id.tv_server_name);
                holder.tvServerUrl = (TextView) contentView.findViewById(R.id.tv_server_url);
                holder.ivStateIcon = (ImageView) contentView.findViewById(R.id.iv_state_icon);
                contentView.setTag(holder);
            } else {
                holder = (ViewHolder) contentView.getTag();
            }

            holder.tvServerName.setText(getSiteName(i));
            holder.tvServerUrl.setText(getSiteUrl(i));

            // set site icon
            final Site site = (Site) getItem(i);
            // Favourited sites get the collected icon; all others get the recommended one.
            if (site.isFavourited())
                holder.ivStateIcon.setImageResource(R.drawable.ic_collected);
            else
                holder.ivStateIcon.setImageResource(R.drawable.ic_recommended);


            return contentView;
        }

        class ViewHolder {
            TextView tvServerName;
            TextView tvServerUrl;
            ImageView ivStateIcon;
        }

    }
}
