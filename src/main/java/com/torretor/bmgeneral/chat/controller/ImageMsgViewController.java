/*
 * Binds an image file message row: avatar, sender and receiver nicks, the private-message tag, the
 * picture decoded from the local path held in the message content, and the transfer size, progress
 * and status icon. While the transfer is in progress, setupListener registers an EventCenter
 * listener. It redraws the content on success, updates the progress text on progress, shows retry
 * on failure, and posts removeListener after success or failure. Tapping a decoded picture opens
 * it in a FileInspecDialog. The status icon cancels an unfinished transfer or retries a failed
 * one.
 */
package com.torretor.bmgeneral.chat.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.chat.IMessageManager;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.model.im.IMessageProgressEvent;
import com.torretor.bmcore.model.im.Message;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.chat.controller.holder.ImageViewHolder;
import com.torretor.bmgeneral.chat.widget.FileInspecDialog;
import com.torretor.common.event.EventCenter;
import com.torretor.common.util.log.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ImageMsgViewController extends BaseMsgViewController<ImageViewHolder> {

	private final String TAG = ImageMsgViewController.class.getSimpleName();

	public ImageMsgViewController(Context context, Message message, View convertView) {
		super(context, message, convertView);
	}

	@Override
	protected void preConfig() {}

	@Override
	protected void updateViews() {
		ImageLoader.getInstance().displayImage(message.getFromIconUrl(), holder.ivUser, options);
		if (message.getFromUid() != 0) {
			holder.tvFromNick.setText(message.getFromNick());
		}
		if (message.getToUid() != 0) {
			// A zero receiver uid is shown as "All".
			holder.tvToNick.setText(message.getToNick());
		} else {
			holder.tvToNick.setText("All");
		}

		int mySequence = ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom();
		// The tag shows for private messages unless they are addressed to this user's nonzero room
		// sequence.
		if (!message.isPub()
				&& !(message.getToUid() != 0 && message.getToUid() == mySequence)) {
			holder.tvTagOfPM.setVisibility(View.VISIBLE);
		} else {
			holder.tvTagOfPM.setVisibility(View.GONE);
		}
		updateContantView();
	}

	@Override
	protected void setupListener() {
		// only transfers still in progress report events
		if (message.getHttpStatusCode() == Message.HTTP_STATUS_CODE_TRRANSFERRING) {
			// The listener is an anonymous class that refers to this controller, so its callbacks
			// read this controller's message and the shared holder.
			EventCenter.addListenerWithSource(message, new IMessageProgressEvent() {
				
				@Override
				public void onFileMessageSuccess(Message msg) {
					// This is a reference comparison, so only events for this exact Message
					// instance update the row, and only while the row still shows it.
					if (msg == message) {
						if (holder.message == message) {
							updateContantView();
						}
						listenerHandler.post(removeListener);
					}
				}
				
				@Override
				public void onFileMessageProgress(Message msg) {
					if (msg == message && holder.message == message) {
						// For example, 5120 bytes at progress 37.5 gives "5.0K (37.5%)".
						holder.tvFileSizeProgress.setText(String.format("%.1fK (%.1f%%)", message.getFileBytes() / 1024.0, message.getHttpProgress()));
					}
				}
				
				@Override
				public void onFileMessageFailed(Message msg) {
					if (msg == message) {
						if (holder.message == message) {
							showRetry(holder.ivTransferedStatus);
						}
						listenerHandler.post(removeListener);
					}
				}
			});
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.item_chat_image_msg_view;
	}

	@Override
	protected void setupViewHolder() {
		holder.ivUser = (ImageView)convertView.findViewById(R.id.img_user_icon);
		holder.tvFromNick = (TextView)convertView.findViewById(R.id.chat_msg_from_nick);
		// Sender and receiver colors are read from the chat config once, when the holder is built,
		// and recycled rows keep them.
		holder.tvFromNick.setTextColor(ManagerProxy.getManager(IConfigManager.class).getChatConfig().getSenderColor());
		holder.tvToNick = (TextView)convertView.findViewById(R.id.chat_msg_to_nick);
		holder.tvToNick.setTextColor(ManagerProxy.getManager(IConfigManager.class).getChatConfig().getReceiverColor());
		holder.tvTagOfPM = (TextView)convertView.findViewById(R.id.tv_tag_of_PM);
		holder.ivContent = (ImageView)convertView.findViewById(R.id.image_content);
		// This empty listener never stays in place, because updateContantView clears the listener
		// on every bind and sets a new one only when the picture decodes.
		holder.ivContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		holder.tvFileSizeProgress = (TextView)convertView.findViewById(R.id.file_size_progress);
		holder.ivTransferedStatus = (ImageView)convertView.findViewById(R.id.file_status);
	}

	@Override
	protected ImageViewHolder createViewHolder() {
		return new ImageViewHolder();
	}

	private void updateContantView() {
		// The placeholder icon and null listener reset a recycled row first, so a missing path or
		// a failed decode leaves the icon with no click action.
		holder.ivContent.setImageResource(R.drawable.file_msg_picture_icon);
		holder.ivContent.setOnClickListener(null);
		final String filepath = message.getContent();
		if (filepath != null) {
			// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
			final Bitmap rawBitmap = BitmapFactory.decodeFile(filepath);
			if (rawBitmap != null) {
				holder.ivContent.setImageBitmap(rawBitmap);
				holder.ivContent.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LogUtils.d(TAG, "Show picuture file: %s", filepath);
						// The dialog receives a one-element list holding only this message's file
						// path.
						FileInspecDialog fileInspecDialog = new FileInspecDialog(context);
						List<String> filepaths = new ArrayList<String>();
						filepaths.add(filepath);
						fileInspecDialog.initDialog(filepaths);
						fileInspecDialog.show();
					}
				});
			}
		}

		// A finished transfer shows size and file message sequence; for example, 2048 bytes with
		// sequence 7 gives "2.0K (7)".
		if (message.getHttpStatusCode() == Message.HTTP_STATUS_CODE_COMPLETE) {
			holder.tvFileSizeProgress.setText(String.format("%.1fK (%d)", message.getFileBytes() / 1024.0, message.getFileMsgSeq()));
			holder.ivTransferedStatus.setImageResource(R.drawable.file_msg_succ_btn);
			holder.ivTransferedStatus.setOnClickListener(null);
		} else {
			// For example, 2048 bytes at progress 50 gives "2.0K (%50.0)" next to the cancel icon.
			holder.tvFileSizeProgress.setText(String.format("%.1fK (%%%.1f)", message.getFileBytes() / 1024.0, message.getHttpProgress()));
			holder.ivTransferedStatus.setImageResource(R.drawable.file_msg_cancel_btn);
			holder.ivTransferedStatus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancelling goes through IMessageManager, which receives this row's message.
					ManagerProxy.getManager(IMessageManager.class).cancelFileHttpRequest(message);
				}
			});
			// A failed or cancelled transfer keeps its retry after a redraw.
			if (message.getHttpStatusCode() != Message.HTTP_STATUS_CODE_TRRANSFERRING) {
				showRetry(holder.ivTransferedStatus);
			}
		}
	}
}
