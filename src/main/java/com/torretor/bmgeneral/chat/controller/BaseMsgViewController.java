/*
 * Abstract base for a chat list row controller that binds one Message to a row view, either
 * inflating a new layout and holder or reusing the holder stored in a recycled view's tag.
 * Subclasses supply the layout id, the holder, the view lookups, the data binding and the event
 * registration. The constructor calls these in a fixed order: preConfig, view creation, the
 * holder.message assignment, updateViews, then setupListener. Two Handler-posted runnables let
 * subclasses add or remove their event listener later, from inside callbacks.
 */
package com.torretor.bmgeneral.chat.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.model.im.Message;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.chat.controller.holder.BaseViewHolder;
import com.torretor.common.event.EventCenter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public abstract class BaseMsgViewController<T extends BaseViewHolder>{

	protected Context context;
	protected Message message;
	protected View convertView;
	protected T holder;
	
	/**
	 * Shared image options: the default drawable shows while loading and on failure, results are
	 * cached in memory and on disk, and RGB_565 uses two bytes per pixel instead of four.
	 */
	protected DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_default)
		.showImageOnFail(R.drawable.ic_default)
		.cacheInMemory(true).cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	
	/**
	 * Bound to the Looper of the thread that builds the controller, so posted runnables run later
	 * on that thread rather than inside the callback that posts them.
	 */
	protected Handler listenerHandler = new Handler();
	
	protected Runnable removeListener = new Runnable() {
		
		@Override
		public void run() {
			// Passes this controller's message, the source used when the listener was registered,
			// to EventCenter.removeSource.
			EventCenter.removeSource(message);
		}
	};
	
	protected Runnable addListener = new Runnable() {
		
		@Override
		public void run() {
			setupListener();
		}
	};
	
	public BaseMsgViewController(Context context, Message message, View convertView) {
		super();
		this.context = context;
		this.message = message;
		preConfig();
		createViewIfNeed(convertView);
		// Records which message the possibly recycled view now shows; subclass callbacks compare
		// it with their own message so they skip rows reused for another message.
		holder.message = message;
		updateViews();
		setupListener();
	}
	
	protected abstract void preConfig();
	
	protected abstract void updateViews();
	
	protected abstract void setupViewHolder();
	
	protected abstract void setupListener();
	
	protected abstract int getLayoutResId();
	
	protected abstract T createViewHolder();
	
	protected void createViewIfNeed(View convertView) {
		// No view to recycle: inflate the layout, build the holder, look up its views once and
		// store it in the tag for later reuse.
		if (convertView == null) {
			this.convertView = LayoutInflater.from(context).inflate(getLayoutResId(), null);
			holder = createViewHolder();
			initViewHolder();
			this.convertView.setTag(holder);
		} else {
			// The cast is unchecked, so a recycled view must come from the same controller type
			// and carry a holder of type T.
			holder = (T)convertView.getTag();
			this.convertView = convertView;
		}

	}
	
	private void initViewHolder() {
		holder.contentContainer = convertView.findViewById(R.id.content_container);
		setupViewHolder();
	}
	
	public View getRootView() {
		return convertView;
	}

	/**
	 * Shows the error icon on status. Retry uploads my file again or downloads a received one
	 * again, then re-registers through addListener, since setupListener registers only while the
	 * status is still 1000.
	 */
	protected void showRetry(ImageView status) {
		status.setImageResource(R.drawable.file_msg_error_btn);
		status.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sender counts as this user when its uid equals the user's sequence in the
				// room.
				if (message.getFromUid() == ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom()) {
					message.uploadFile();
				} else {
					message.downloadFile();
				}
				listenerHandler.post(addListener);
			}
		});
	}
	
}
