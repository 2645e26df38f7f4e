/*
 * Draws a chat row for a video file message and keeps it in step with the file's transfer.
 * Overrides give BaseMsgViewController a new VideoViewHolder, the row layout and the view lookups.
 * updateViews fills the icon, the nicks and the private tag, then updateContantView draws the
 * content area from the message's status code. When the message is mid-transfer at setup, a
 * listener keyed on the message updates the progress text, redraws on success or shows retry on
 * failure, then posts its own removal.
 */
package com.torretor.bmgeneral.chat.controller;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.model.im.IMessageProgressEvent;
import com.torretor.bmcore.model.im.Message;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.chat.controller.holder.VideoViewHolder;
import com.torretor.bmgeneral.chat.widget.FileInspecDialog;
import com.torretor.common.event.EventCenter;
import com.torretor.common.util.log.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class VideoMsgViewController extends BaseMsgViewController<VideoViewHolder> {
    /**
     * Tag for the open-file log line; it is an instance field set to a fixed string rather than to
     * the class name.
     */
    private final String TAG = "MessageManager";

    public VideoMsgViewController(Context context, Message message, View convertView) {
        super(context, message, convertView);
    }

    @Override
    protected VideoViewHolder createViewHolder() {
        return new VideoViewHolder();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.item_chat_video_msg_view;
    }

    @Override
    protected void updateViews() {
        // The sender icon is requested through the shared ImageLoader with the base class's
        // display options each time the views are updated.
        ImageLoader.getInstance().displayImage(message.getFromIconUrl(), holder.ivUser, options);
        // When the sender uid is 0 the nick text is left untouched, so it keeps whatever it held
        // before.
        if (message.getFromUid() != 0)
            holder.tvFromNick.setText(message.getFromNick());

        // A receiver uid of 0 is labelled "All" instead of showing a nick.
        if (message.getToUid() != 0)
            holder.tvToNick.setText(message.getToNick());
        else
            holder.tvToNick.setText("All");

        // The tag shows for private messages sent to everyone (uid 0) or to another uid. With
        // sequence 7, a message to 7 hides it and a message to 9 shows it.
        int userIdinRoom = ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom();
        // A public message always hides the tag, whatever its receiver uid.
        if (!message.isPub()
                && (message.getToUid() == 0 || message.getToUid() != userIdinRoom)) {
            holder.tvTagOfPM.setVisibility(View.VISIBLE);
        } else {
            holder.tvTagOfPM.setVisibility(View.GONE);
        }
        updateContantView();
    }

    /**
     * Redraws the content area from the status code alone. Both click listeners are cleared first,
     * so a recycled row never keeps a handler bound to an earlier message. A complete message then
     * gets the success icon, its duration and sequence, and a tap that opens the file; any other
     * state gets the cancel icon and the progress text.
     */
    private void updateContantView() {
        holder.ivContent.setImageResource(R.drawable.file_msg_video_icon);
        holder.ivTransferedStatus.setOnClickListener(null);
        holder.ivContent.setOnClickListener(null);
        if (message.getHttpStatusCode() == Message.HTTP_STATUS_CODE_COMPLETE) {
            holder.ivTransferedStatus.setImageResource(R.drawable.file_msg_succ_btn);
            // Duration is followed by a literal double quote and the sequence in parentheses; a
            // duration of 12 and sequence 3 give 12"(3).
            holder.tvFileDuration.setText(String.format("%d\"(%d)", message.getDuration(), message.getFileMsgSeq()));

            holder.ivContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtils.d(TAG, "Show video file: %s", message.getContent());
                    // The dialog takes a list, so the single content path is wrapped in a
                    // one-element list before initDialog and show.
                    FileInspecDialog dialog = new FileInspecDialog(context);
                    List<String> list = new ArrayList<>();
                    list.add(message.getContent());
                    dialog.initDialog(list);
                    dialog.show();
                }
            });
        } else {
            holder.ivTransferedStatus.setImageResource(R.drawable.file_msg_cancel_btn);
            // Progress is printed with one decimal and a literal percent sign; a duration of 12
            // and progress 37.46 give 12"(37.5%). getHttpProgress must yield a floating value and
            // getDuration an integral one, or String.format throws.
            holder.tvFileDuration.setText(String.format("%d\"(%.1f%%)", message.getDuration(), message.getHttpProgress()));
            // A failed or cancelled transfer keeps its retry after a redraw.
            if (message.getHttpStatusCode() != Message.HTTP_STATUS_CODE_TRRANSFERRING) {
                showRetry(holder.ivTransferedStatus);
            }
        }
    }

    @Override
    protected void setupListener() {
        // 1000: file transfer still in progress
        if (message.getHttpStatusCode() == Message.HTTP_STATUS_CODE_TRRANSFERRING) {
            // The listener is registered with the message as its source. Each callback still
            // checks msg == message, and every UI change also needs holder.message == message, so
            // a row rebound to another message is left alone.
            EventCenter.addListenerWithSource(message, new IMessageProgressEvent() {
                @Override
                public void onFileMessageProgress(Message msg) {
                    if (msg == message && holder.message == message)
                        holder.tvFileDuration.setText(String.format("%d\"(%.1f%%)", message.getDuration(), message.getHttpProgress()));
                }

                @Override
                public void onFileMessageSuccess(Message msg) {
                    if (msg == message) {
                        // This redraws from the current status code, so the finished state appears
                        // only if that code is now 200, and only while the row still shows it.
                        if (holder.message == message) {
                            updateContantView();
                        }
                        // Posting removeListener to listenerHandler defers the removal instead of
                        // running it inside the callback; it is posted even when the row no longer
                        // shows this message.
                        listenerHandler.post(removeListener);
                    }
                }

                @Override
                public void onFileMessageFailed(Message msg) {
                    if (msg == message) {
                        if (holder.message == message) {
                            // Failure only puts the retry on the status icon; the progress text
                            // keeps its last value.
                            showRetry(holder.ivTransferedStatus);
                        }
                        listenerHandler.post(removeListener);
                    }
                }
            });
        }
    }

    @Override
    protected void setupViewHolder() {
        holder.ivUser = (ImageView) convertView.findViewById(R.id.img_user_icon);
        holder.tvFromNick = (TextView) convertView.findViewById(R.id.chat_msg_from_nick);
        // Sender and receiver text colours come from the chat config each time the holder is set
        // up, not from the layout.
        holder.tvFromNick.setTextColor(ManagerProxy.getManager(IConfigManager.class).getChatConfig().getSenderColor());
        holder.tvToNick = (TextView) convertView.findViewById(R.id.chat_msg_to_nick);
        holder.tvToNick.setTextColor(ManagerProxy.getManager(IConfigManager.class).getChatConfig().getReceiverColor());

        holder.tvTagOfPM = (TextView) convertView.findViewById(R.id.tv_tag_of_PM);

        // content
        holder.ivContent = (ImageView) convertView.findViewById(R.id.video_content);
        holder.tvFileDuration = (TextView) convertView.findViewById(R.id.file_duration);
        holder.ivTransferedStatus = (ImageView) convertView.findViewById(R.id.file_status);
    }

    /**
     * Empty, since this row type needs no step here.
     */
    @Override
    protected void preConfig() {
    }
}
