/*
 * Shows a centered dialog that pages through a list of files with a FileInspectPagerAdapter, sized
 * to 80% of the screen. Call initDialog with the file list first, then show.
 */
package com.torretor.bmgeneral.chat.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.chat.ChattingActivity;
import com.torretor.bmgeneral.chat.adapter.FileInspectPagerAdapter;

import java.util.List;

public class FileInspecDialog {

    private static final String TAG = FileInspecDialog.class.getSimpleName();

    private Activity activity;

    /*File 文件浏览器*/
    private ViewPager pager;
    private FileInspectPagerAdapter adapter;
    private Dialog dialog;

    public FileInspecDialog(Context context) {
        // The context must be a ChattingActivity; any other context makes this cast throw
        // ClassCastException.
        this.activity = (ChattingActivity) context;
    }

    /**
     * Builds a new Dialog each time it is called, so calling it again replaces the dialog that
     * show opens.
     */
    public void initDialog(List<String> fileSet) {
        dialog = new Dialog(activity, R.style.MyDialogTheme);
        final View rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_file_inspect, null);
        dialog.setContentView(rootView);

        pager = (ViewPager) rootView.findViewById(R.id.file_pager);
        adapter = new FileInspectPagerAdapter(activity, fileSet);
        pager.setAdapter(adapter);

        TextView tvPagination = (TextView) rootView.findViewById(R.id.file_pagination);
        // The pagination label appears only when there is more than one file; with zero or one
        // file it is hidden.
        if (fileSet.size() > 1) {
            tvPagination.setVisibility(View.VISIBLE);
        } else {
            tvPagination.setVisibility(View.GONE);
        }

        Window dialogWindow = dialog.getWindow();
        Display d = activity.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // Both sides are 80% of the display, truncated to int; a 1080x1920 screen gives an
        // 864x1536 dialog.
        p.width = (int) (d.getWidth() * 0.8); // 宽度设置为屏幕的0.8
        p.height = (int) (d.getHeight() * 0.8); // 高度设置为屏幕的0.8
        dialogWindow.setAttributes(p);
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setWindowAnimations(R.style.translatestyle);
        dialog.setCanceledOnTouchOutside(true);
    }

    public void show() {
        dialog.show();
    }
}
