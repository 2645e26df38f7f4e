/*
 * Lets the user choose the text color, background color, font and bold, italic or underline style
 * for chat text, showing each choice live on a sample TextView. onCreate must run initView first
 * to bind the views and listeners, then initConfig to fill fontsList, then readTextConfig to load
 * the stored TextConfig and draw it on those views. The choices are kept in fields: isFontBg
 * decides whether a color pick goes to the text or the background, and the str* fields and style
 * flags collect the rest. They are written back through IConfigManager only when Done is tapped;
 * Cancel finishes without saving.
 */
package com.torretor.bmgeneral.chat;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.translation.ITranslationManager;
import com.torretor.bmgeneral.BaseActivity;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.chat.adapter.ColorsGridAdapter;
import com.torretor.bmgeneral.chat.adapter.ColorsPagerAdapter;
import com.torretor.bmgeneral.view.WheelView;
import com.torretor.common.util.ColorsUtils;
import com.torretor.common.util.TextConfig;
import com.torretor.common.util.log.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TextSettingActivity extends BaseActivity implements ColorsGridAdapter.SettingColorsListener {

    private ViewPager viewPager;
    private TextView tvCancel, tvDone, txt_example, colors_page, fontColor, bgColor;
    /**
     * Positions in FONTS_LIST; showTypeface switches on these values, so they must stay in step
     * with the array order.
     */
    private static final int ARIAL = 0;
    private static final int ARIAL_BLACK = 1;
    private static final int COMIC_SANS_MS = 2;
    private static final int IMPACT = 3;
    private static final int MODERN = 4;
    private static final int VERDANA = 5;
    private static final int ROMAN = 6;
    private static final int GEORGIA = 7;
    private static final int TAHOMA = 8;
    public static final String[] FONTS_LIST = {"Arial", "Arial Black",
            "Comic Sans MS", "Impact", "Modern", "Verdana",
            "Roman", "Georgia", "Tahoma"};
    /**
     * isFontBg true means color picks recolor the text and false means they recolor the
     * background. It starts true to match the font-color tab, which initView leaves selected.
     */
    private boolean isFontBg = true, isBold = false, isItalic = false, isUnderline = false;
    private ColorsPagerAdapter adapter;
    private ArrayList<String> colorsList = new ArrayList<String>();
    private List<String> fontsList = new ArrayList<String>();
    private WheelView wheelView;
    private CheckBox boldCheck, italicCheck, underlineCheck;
    /**
     * An empty string means no choice has been made; showTextConfig skips empty values instead of
     * trying to parse them.
     */
    private String strTxtColor, strBgColor, strFont;
    private String strExample = "This is an example.";
    /**
     * Replaced in readTextConfig by the manager's stored config, which savedTextConfig then fills
     * and hands back.
     */
    private TextConfig textConfig = new TextConfig();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_window_text_setting);
        // The views must exist before readTextConfig calls showTextConfig, or that call would
        // dereference null fields.
        initView();
        initConfig();
        readTextConfig();
    }

    private void initView() {
        ITranslationManager translationManager = ManagerProxy.getManager(ITranslationManager.class);
        // Title Bar
        findViewById(R.id.title_bar).setBackgroundColor(ManagerProxy.getManager(IConfigManager.class).getChatConfig().getAppBgColor());
        TextView title = (TextView) findViewById(R.id.setting_title);
        title.setText(translationManager.translate("Font Setting"));
        title.setTextColor(ManagerProxy.getManager(IConfigManager.class).getChatConfig().getAppFgColor());
        // settingClickListener is a field initializer, so it already exists when this runs, even
        // though it is declared later.
        tvCancel = (TextView) findViewById(R.id.setting_cancel);
        tvCancel.setOnClickListener(settingClickListener);
        tvDone = (TextView) findViewById(R.id.setting_done);
        tvDone.setOnClickListener(settingClickListener);
        // Examples
        txt_example = (TextView) findViewById(R.id.txt_example);
        // Sans-serif until a stored font is applied through initTypeface.
        txt_example.setTypeface(Typeface.SANS_SERIF);
        // Colors
        colors_page = (TextView) findViewById(R.id.colors_page);
        // the Font color
        fontColor = (TextView) findViewById(R.id.txt_color);
        fontColor.setOnClickListener(settingClickListener);
        fontColor.setClickable(false); // default : have selected
        // the Background color
        bgColor = (TextView) findViewById(R.id.bg_color);
        bgColor.setOnClickListener(settingClickListener);


        // The palette is copied into colorsList and paged by ColorsPagerAdapter, which reports
        // taps back through settingColorsIndex because this activity is passed as the listener.
        colorsList.addAll(ColorsUtils.getProvidedColors());
        viewPager = (ViewPager) findViewById(R.id.viewpager_text_setting);
        adapter = new ColorsPagerAdapter(this, colorsList, this);
        viewPager.setAdapter(adapter);
        pageListener();
        // Check
        boldCheck = (CheckBox) findViewById(R.id.check_bold);
        italicCheck = (CheckBox) findViewById(R.id.check_italic);
        underlineCheck = (CheckBox) findViewById(R.id.check_underline);
        // The listeners are attached before readTextConfig runs, so the setChecked(true) calls in
        // showTextConfig fire them too; showTextConfig then overwrites the text with its own
        // spans.
        checkListener();
        // Wheel View
        wheelView = (WheelView) findViewById(R.id.wheel);
        // With offset 1, onSelected below subtracts one from the reported index before the
        // typeface lookup.
        wheelView.setOffset(1);
        wheelView.setItems(Arrays.asList(FONTS_LIST));
        wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                LogUtils.d("TextSetting", "selectedIndex: " + selectedIndex + ", item: " + item);
                showTypeface(selectedIndex - 1);
                // strFont keeps the item text and not the index, so the saved value is later
                // matched by name in initTypeface.
                strFont = item;
            }
        });
    }

    private void initConfig() {
        // Resets every choice to empty; readTextConfig overwrites these straight afterwards.
        strTxtColor = "";
        strBgColor = "";
        strFont = "";
        // fontsList must be filled before readTextConfig, because initTypeface searches it by
        // name.
        for (String font : FONTS_LIST) {
            fontsList.add(font);
        }
    }

    private void pageListener() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Shows a one-based page number over the total. For example, position 0 of 3 pages
                // formats as 1 and 3. It changes only when the page changes, so nothing is written
                // before the first swipe.
                colors_page.setText(getString(R.string.emoticon_count_format, position + 1, adapter.getCount()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void settingColorsIndex(String selectedColor) {
        LogUtils.d("TextSetting", "selected RGB: " + selectedColor);
        if (isFontBg) {
            txt_example.setTextColor(ColorsUtils.getColor(selectedColor));
            strTxtColor = selectedColor;
        } else {
            txt_example.setBackgroundColor(ColorsUtils.getColor(selectedColor));
            strBgColor = selectedColor;
        }
    }

    /**
     * Copies the current choices into textConfig and passes it to performTextSettingConfig. Called
     * only from the Done branch, right before finish.
     */
    private void savedTextConfig() {
        textConfig.setTxtColor(strTxtColor);
        textConfig.setBgColor(strBgColor);
        textConfig.setFonts(strFont);
        textConfig.setBold(isBold);
        textConfig.setItalic(isItalic);
        textConfig.setUnderline(isUnderline);
        ManagerProxy.getManager(IConfigManager.class).performTextSettingConfig(textConfig);
    }

    private void readTextConfig() {
        // Replaces the field's initial instance, so savedTextConfig later fills whatever object
        // the manager returned here.
        textConfig = ManagerProxy.getManager(IConfigManager.class).getTextSettingConfig();
        LogUtils.d("TextSetting", "txtColor = " + textConfig.getTxtColor() +
                "; bgColor = " + textConfig.getBgColor() + "; Font = " + textConfig.getFonts() +
                "; isBold = " + textConfig.isBold() + "; isItalic = " + textConfig.isItalic() +
                "; isUnderline = " + textConfig.isUnderline());
        strTxtColor = textConfig.getTxtColor();
        strBgColor = textConfig.getBgColor();
        strFont = textConfig.getFonts();
        isBold = textConfig.isBold();
        isItalic = textConfig.isItalic();
        isUnderline = textConfig.isUnderline();
        showTextConfig();
    }

    private void showTextConfig() {
        // An empty text color falls back to black. An empty background color leaves the layout's
        // background unchanged.
        if (!strTxtColor.equals("")) {
            txt_example.setTextColor(ColorsUtils.getColor(strTxtColor));
        } else {
            txt_example.setTextColor(Color.BLACK);
        }
        if (!strBgColor.equals("")) {
            txt_example.setBackgroundColor(ColorsUtils.getColor(strBgColor));
        }
        // Each active style gets its own span covering the whole sample, and its checkbox is
        // ticked so the controls match the preview.
        int length = strExample.length();
        SpannableString content = new SpannableString(strExample);
        if (isBold) {
            boldCheck.setChecked(true);
            content.setSpan(new StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (isItalic) {
            italicCheck.setChecked(true);
            content.setSpan(new StyleSpan(Typeface.ITALIC), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (isUnderline) {
            underlineCheck.setChecked(true);
            content.setSpan(new UnderlineSpan(), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        txt_example.setText(content);
        // Without a stored font, the sans-serif default from initView stays.
        if (!strFont.equals("")) {
            initTypeface(strFont);
        }
    }

    /**
     * Finds the font's position in fontsList, moves the wheel there and applies the matching
     * typeface.
     */
    private void initTypeface(String font) {
        LogUtils.d("TextSetting", "String font : " + font);
        int fontIndex = 0;
        // The scan goes through the whole list, so a repeated name would resolve to its last
        // position. A name not in the list leaves fontIndex at 0, which gives Arial. For example,
        // "Impact" gives index 3.
        for (int i = 0; i < fontsList.size(); i++) {
            if (fontsList.get(i).equals(font)) {
                fontIndex = i;
            }
        }
        wheelView.setSelectedIndex(fontIndex);
        showTypeface(fontIndex);
    }

    /**
     * Maps a FONTS_LIST position to a font file under assets/fonts. A position outside 0–8 matches
     * no case, so typeface stays null and null is what setTypeface receives.
     */
    private void showTypeface(int position) {
        AssetManager assetManager = this.getAssets();
        Typeface typeface = null;
        switch (position) {
            case ARIAL:
                typeface = Typeface.createFromAsset(assetManager, "fonts/Arial.ttf");
                break;
            case ARIAL_BLACK:
                typeface = Typeface.createFromAsset(assetManager, "fonts/arial_black.ttf");
                break;
            case COMIC_SANS_MS:
                typeface = Typeface.createFromAsset(assetManager, "fonts/comic_sans_ms.ttf");
                break;
            case IMPACT:
                typeface = Typeface.createFromAsset(assetManager, "fonts/Impact.ttf");
                break;
            case MODERN:
                typeface = Typeface.createFromAsset(assetManager, "fonts/Arial.ttf");
                break;
            case VERDANA:
                typeface = Typeface.createFromAsset(assetManager, "fonts/Arial.ttf");
                break;
            case ROMAN:
                typeface = Typeface.createFromAsset(assetManager, "fonts/Arial.ttf");
                break;
            case GEORGIA:
                typeface = Typeface.createFromAsset(assetManager, "fonts/Arial.ttf");
                break;
            case TAHOMA:
                typeface = Typeface.createFromAsset(assetManager, "fonts/Arial.ttf");
                break;
        }
        txt_example.setTypeface(typeface);
    }

    /**
     * Selects the font-color tab: it gets white text on blue and turns unclickable, and the
     * background tab becomes clickable. Tapping the tab that is already selected therefore does
     * nothing.
     */
    private void showTxtSetting() {
        isFontBg = true;
        fontColor.setTextColor(ColorsUtils.getColor("#FFFFFF"));
        fontColor.setBackgroundColor(ColorsUtils.getColor("#0066FF"));
        fontColor.setClickable(false);
        bgColor.setTextColor(ColorsUtils.getColor("#0066FF"));
        bgColor.setBackgroundColor(ColorsUtils.getColor("#FFFFFF"));
        bgColor.setClickable(true);
    }

    /**
     * The mirror of showTxtSetting, used for the background tab. It sets isFontBg false so later
     * color picks recolor the background.
     */
    private void showBackgroundSetting() {
        isFontBg = false;
        fontColor.setTextColor(ColorsUtils.getColor("#0066FF"));
        fontColor.setBackgroundColor(ColorsUtils.getColor("#FFFFFF"));
        fontColor.setClickable(true);
        bgColor.setTextColor(ColorsUtils.getColor("#FFFFFF"));
        bgColor.setBackgroundColor(ColorsUtils.getColor("#0066FF"));
        bgColor.setClickable(false);
    }

    private void checkListener() {
        // The sample text always holds strExample, so its length gives the full span range for
        // every listener below.
        final int length = strExample.length();
        boldCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    isBold = true;
                    // When a box is ticked, the current text is wrapped so its existing spans
                    // stay, and one more span is added on top.
                    SpannableString content = new SpannableString(txt_example.getText());
                    content.setSpan(new StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    txt_example.setText(content);
                } else {
                    isBold = false;
                    // Unticking rebuilds the text from the plain string and reapplies only the
                    // other two active styles. This avoids having to find and remove the single
                    // span being turned off.
                    SpannableString content = new SpannableString(strExample);
                    if (isItalic) {
                        content.setSpan(new StyleSpan(Typeface.ITALIC), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (isUnderline) {
                        content.setSpan(new UnderlineSpan(), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    txt_example.setText(content);
                }
            }
        });
        italicCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    isItalic = true;
                    // Same pattern as bold: ticking adds a span to the current text, and unticking
                    // rebuilds from strExample.
                    SpannableString content = new SpannableString(txt_example.getText());
                    content.setSpan(new StyleSpan(Typeface.ITALIC), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    txt_example.setText(content);
                } else {
                    isItalic = false;
                    SpannableString content = new SpannableString(strExample);
                    if (isBold) {
                        content.setSpan(new StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (isUnderline) {
                        content.setSpan(new UnderlineSpan(), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    txt_example.setText(content);
                }
            }
        });
        underlineCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    isUnderline = true;
                    // Same pattern as bold and italic, applied to the underline.
                    SpannableString content = new SpannableString(txt_example.getText());
                    content.setSpan(new UnderlineSpan(), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    txt_example.setText(content);
                } else {
                    isUnderline = false;
                    SpannableString content = new SpannableString(strExample);
                    if (isBold) {
                        content.setSpan(new StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (isItalic) {
                        content.setSpan(new StyleSpan(Typeface.ITALIC), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    txt_example.setText(content);
                }
            }
        });
    }

    private View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancel closes without saving. Done saves first and then closes. The two color tabs
            // only switch which target later color picks apply to.
            int id = v.getId();
            if (id == R.id.setting_cancel) {
                finish();
            } else if (id == R.id.setting_done) {
                savedTextConfig();
                finish();
            } else if (id == R.id.txt_color) {
                showTxtSetting();
            } else if (id == R.id.bg_color) {
                showBackgroundSetting();
            }
        }
    };

}
