/*
 * Shows a list of file paths as ViewPager pages, one file per page. Image files are decoded into
 * an ImageView, and mp4 files play in a VideoView with the platform MediaController. Each page
 * view is added to the pager and returned as its own key, which isViewFromObject compares by
 * identity.
 */
package com.torretor.bmgeneral.chat.adapter;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.torretor.bmgeneral.R;

import java.util.List;

/**
 * 文件查看Adapter
 */
public class FileInspectPagerAdapter extends PagerAdapter {
	private final String TAG = "FileInspectPagerAdapter";

	private Activity activity;
	private List<String> filepaths;

	public FileInspectPagerAdapter(Activity act, List<String> filepaths) {
		activity = act;
		this.filepaths = filepaths;
	}

	@Override
	public int getCount() {
		// One page per path; the list is held by reference, so changes made by the caller affect
		// the count.
		return filepaths.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * The layout is chosen by the path suffix, compared case-sensitively: mp4 plays in a video
	 * view, any other file (jpg, jpeg, png, gif...) is decoded into an image view.
	 */
	@Override
	public Object instantiateItem(View container, int position) {
		View item = null;
		String filepath = filepaths.get(position);

		if (!filepath.endsWith("mp4")) {
			// 图片文件
			item = activity.getLayoutInflater().inflate(
					R.layout.item_fileinspect_image, null);
			ImageView ivFile = (ImageView) item
					.findViewById(R.id.file_inspect_image);
			// The file is decoded at full size on the calling thread. BitmapFactory.decodeFile
			// returns null for an unreadable file, which leaves the page blank.
			ivFile.setImageBitmap(BitmapFactory.decodeFile(filepath));

		} 
		if(filepath.endsWith("mp4")){
			item = activity.getLayoutInflater().inflate(
					R.layout.item_fileinspect_video, null);
			VideoView vv = (VideoView) item
					.findViewById(R.id.file_inspect_video);
			// Puts the video surface above the window so it is not hidden behind the pager's other
			// content.
			vv.setZOrderOnTop(true);
			vv.setVideoPath(filepath);
			vv.requestFocus();

			// 使用系统自带的MediaController
			MediaController mc = new MediaController(activity);
			mc.setAnchorView(vv);
			// Keeps the screen on while the controller is attached to the window.
			mc.setKeepScreenOn(true);
			vv.setMediaController(mc);

			// Playback starts as soon as the page is created, which can include neighbouring pages
			// that ViewPager builds ahead of time.
			vv.start();
		}
		((ViewPager) container).addView(item);

		return item;
	}

}
