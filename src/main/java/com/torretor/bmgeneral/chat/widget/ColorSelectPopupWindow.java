/*
 * Shows a bottom-anchored popup of paged color swatches for picking the chat text color. It reuses
 * the shared text-settings layout and hides everything except the color pager and the cancel
 * button. The pager adapter calls back into settingColorsIndex when a swatch is chosen. That
 * callback saves the color through the config manager and passes it to the IColorSelected listener
 * before closing the popup. A page-change listener keeps a "page of total" label up to date.
 */
package com.torretor.bmgeneral.chat.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.chat.adapter.ColorsGridAdapter;
import com.torretor.bmgeneral.chat.adapter.ColorsPagerWindowAdapter;
import com.torretor.common.util.ColorsUtils;
import com.torretor.common.util.TextConfig;
import com.torretor.common.util.log.LogUtils;

import java.util.ArrayList;

/**
 * ColorSelectPopupWindows
 */
public class ColorSelectPopupWindow implements ColorsGridAdapter.SettingColorsListener {
    private View settingView;

    private Context context;
    private PopupWindow popupWindow;
    private TextView tvCancel, tvDone, colors_page;
    private ViewPager viewPager;
    private ColorsPagerWindowAdapter adapter;
    /**
     * Filled once in initViews from ColorsUtils.getProvidedColors() and shared with the pager
     * adapter.
     */
    private ArrayList<String> colorsList = new ArrayList<String>();
    private String strTxtColor = "";
    /**
     * Only the text color is set on this config before it is handed to the config manager.
     */
    private TextConfig textConfig = new TextConfig();
    private IColorSelected listerner;

    /**
     * 构造函数 ColorSelectPopupWindow
     *
     * @param context
     * @param width
     * @param height
     * @param listerner
     */
    public ColorSelectPopupWindow(Context context, int width, int height,
                                  IColorSelected listerner) {
        this.context = context;
        // initViews must run before the PopupWindow is created, because the window wraps the
        // settingView that initViews inflates.
        initViews();
        popupWindow = new PopupWindow(settingView, width, height);
        // The transparent background goes with outside-touchable so that a touch outside the popup
        // can dismiss it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.color.transparent));
        this.listerner = listerner;
    }

    /**
     * Shown at the bottom of the anchor's window with no offset.
     */
    public void show(View anchorView) {
        popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * [方法说明]：关闭弹出框
     */
    public void dismiss() {
        popupWindow.dismiss();
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    /**
     * [方法说明]：初始化控件
     */
    private void initViews() {
        settingView = LayoutInflater.from(context).inflate(R.layout.popup_window_text_setting, null);
        // Colors are added before the adapter is built, so the adapter's first pages already have
        // data.
        colorsList.addAll(ColorsUtils.getProvidedColors());
        viewPager = (ViewPager) settingView.findViewById(R.id.viewpager_text_setting);
        adapter = new ColorsPagerWindowAdapter(context, colorsList, this);
        viewPager.setAdapter(adapter);
        /**
         * 设置项部分
         */
        pageListener();

        tvCancel = (TextView) settingView.findViewById(R.id.setting_cancel);
        tvCancel.setOnClickListener(settingClickListener);

        tvDone = (TextView) settingView.findViewById(R.id.setting_done);
        // There is no Done step: picking a swatch applies it at once, so only Cancel remains.
        tvDone.setVisibility(View.GONE);

        /**
         * top layout
         */
        colors_page = (TextView) settingView.findViewById(R.id.colors_page);

        /**
         * visibility
         */
        LinearLayout llExample = (LinearLayout) settingView.findViewById(R.id.ll_example);
        // The example text, the style bar and the wheel picker belong to the shared layout and are
        // hidden here.
        llExample.setVisibility(View.GONE);

        LinearLayout ll_style_bar = (LinearLayout) settingView.findViewById(R.id.ll_style_bar);
        ll_style_bar.setVisibility(View.GONE);

        LinearLayout llWheelView = (LinearLayout) settingView.findViewById(R.id.ll_wheel_view);
        llWheelView.setVisibility(View.GONE);
    }

    public void setTitleBackground(int color) {
        settingView.findViewById(R.id.title_bar).setBackgroundColor(color);
    }

    public void setTitleText(String title) {
        ((TextView) settingView.findViewById(R.id.setting_title)).setText(title);
    }

    /**
     * The title and the cancel button share one color.
     */
    public void setTitleTextColor(int color) {
        ((TextView) settingView.findViewById(R.id.setting_title)).setTextColor(color);
        tvCancel.setTextColor(color);
    }

    /**
     * [方法说明]：设置事件项
     */
    private View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Cancel only closes the popup; the color saved by an earlier pick is kept.
            if (id == R.id.setting_cancel) {
                popupWindow.dismiss();
            }
        }
    };

    /**
     * [方法说明]：颜色选择
     */
    @Override
    public void settingColorsIndex(String strTxtColor) {
        // The order is: store the color, persist it, notify the listener with the same string,
        // then dismiss. The listener therefore runs after the config manager already has the new
        // color.
        LogUtils.d("rochi", "selected RGB: " + strTxtColor);
        this.strTxtColor = strTxtColor;
        savedTextConfig();
        listerner.selectColor(strTxtColor);
        popupWindow.dismiss();
    }

    private void savedTextConfig() {
        textConfig.setTxtColor(strTxtColor);
        ManagerProxy.getManager(IConfigManager.class).performTextSettingConfig(textConfig);
    }

    /**
     * [方法说明]：颜色、大小页码显示
     */
    private void pageListener() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // The label shows the page number from 1 against the adapter's page count;
                // selecting index 0 of 3 pages passes 1 and 3 to the format string. It changes
                // only when a page is selected.
                colors_page.setText(context.getString(R.string.emoticon_count_format, arg0 + 1, adapter.getCount()));
            }
        });
    }

    /**
     * Receives the color string exactly as the swatch adapter reported it.
     */
    public interface IColorSelected {
        public void selectColor(String color);
    }


}
