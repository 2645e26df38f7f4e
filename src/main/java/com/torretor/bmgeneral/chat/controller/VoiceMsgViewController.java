/*
 * Draws a chat row for a voice file message and tracks its transfer the same way the other file
 * rows do. updateViews fills the icon, the nicks and the private tag, then updateContantView sets
 * the speaker image, the status image and the duration text from the status code. Once the file is
 * complete, a tap on the content hands its content to IVoiceManager for playback. A listener added
 * only for a message mid-transfer at setup updates the progress, redraws on success, or shows the
 * error image on failure, and then posts its own removal.
 */
package com.torretor.bmgeneral.chat.controller;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.manager.voice.IVoiceManager;
import com.torretor.bmcore.model.im.IMessageProgressEvent;
import com.torretor.bmcore.model.im.Message;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.chat.controller.holder.VoiceViewHolder;
import com.torretor.common.event.EventCenter;
import com.torretor.common.util.log.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class VoiceMsgViewController extends BaseMsgViewController<VoiceViewHolder> {
    /**
     * Static tag named after the class, used by the playback log line.
     */
    private static final String TAG = "VoiceMsgViewController";

    public VoiceMsgViewController(Context context, Message message, View convertView) {
        super(context, message, convertView);
    }

    @Override
    protected VoiceViewHolder createViewHolder() {
        return new VoiceViewHolder();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.item_chat_voice_msg_view;
    }

    @Override
    protected void updateViews() {
        // The sender icon is loaded through the shared ImageLoader with the base class's display
        // options on every view update.
        ImageLoader.getInstance().displayImage(message.getFromIconUrl(), holder.ivUser, options);
        // A uid of 0 has no sender nick, so a recycled row's earlier one is cleared.
        if (message.getFromUid() != 0) {
            holder.tvFromNick.setText(message.getFromNick());
        } else {
            holder.tvFromNick.setText("");
        }

        // A receiver uid of 0 shows as "All".
        if (message.getToUid() != 0) {
            holder.tvToNick.setText(message.getToNick());
        } else {
            holder.tvToNick.setText("All");
        }

        // Private messages get the tag unless they are addressed to this user's room sequence. For
        // example, with sequence 5, a message to uid 5 hides the tag and one to uid 0 shows it.
        int userIdinRoom = ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom();
        // A public message hides the tag no matter who it is addressed to.
        if (!message.isPub()
                && (message.getToUid() == 0 || message.getToUid() != userIdinRoom)) {
            holder.tvTagOfPM.setVisibility(View.VISIBLE);
        } else {
            holder.tvTagOfPM.setVisibility(View.GONE);
        }
        updateContantView();
    }

    /**
     * The speaker image and the content click handler are reset first, so a recycled row starts
     * clean before the status code picks the complete or the in-progress drawing.
     */
    private void updateContantView() {
        holder.ivContent.setImageResource(R.drawable.ic_speaker_green);
        holder.ivContent.setOnClickListener(null);
        if (message.getHttpStatusCode() == Message.HTTP_STATUS_CODE_COMPLETE) {
            // A duration of 8 and sequence 4 give 8"(4), the double quote being literal.
            holder.tvFileDuration.setText(String.format("%d\"(%d)", message.getDuration(), message.getFileMsgSeq()));
            holder.ivTransferedStatus.setImageResource(R.drawable.file_msg_succ_btn);

            holder.ivContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message content is passed unchanged to playAudioFile on each tap, so
                    // playback starts again with every tap.
                    String audioFileUri = message.getContent();
                    LogUtils.d(TAG, "Play audio file: %s", audioFileUri);
                    ManagerProxy.getManager(IVoiceManager.class).playAudioFile(audioFileUri);
                }
            });
        } else {
            // Any status other than complete, a failed one included, shows progress text; a
            // duration of 8 and progress 0.0 give 8"(0.0%).
            holder.tvFileDuration.setText(String.format("%d\"(%.1f%%)", message.getDuration(), message.getHttpProgress()));
            holder.ivTransferedStatus.setImageResource(R.drawable.file_msg_cancel_btn);
        }
    }

    @Override
    protected void setupListener() {
        // 1000: file transfer still in progress
        if (message.getHttpStatusCode() == Message.HTTP_STATUS_CODE_TRRANSFERRING) {
            // Callbacks act only for this message, and they change views only while holder.message
            // still points at it, since the row may have been rebound.
            EventCenter.addListenerWithSource(message, new IMessageProgressEvent() {
                @Override
                public void onFileMessageProgress(Message msg) {
                    if (msg == message && holder.message == message)
                        holder.tvFileDuration.setText(String.format("%d\"(%.1f%%)", message.getDuration(), message.getHttpProgress()));
                }

                @Override
                public void onFileMessageSuccess(Message msg) {
                    if (msg == message) {
                        // Shows the finished state only if the status code is already 200 when
                        // this runs, and only while the row still shows this message.
                        if (holder.message == message) {
                            updateContantView();
                        }
                        // Removal is posted to listenerHandler rather than done inside the
                        // callback, and it is posted whether or not the row was redrawn.
                        listenerHandler.post(removeListener);
                    }
                }

                @Override
                public void onFileMessageFailed(Message msg) {
                    if (msg == message) {
                        if (holder.message == message) {
                            // On failure the status icon switches to the error image and gets a
                            // new click handler; the progress text keeps its last value.
                            holder.ivTransferedStatus.setImageResource(R.drawable.file_msg_error_btn);
                            holder.ivTransferedStatus.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                }
                            });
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
        // The nick colours are read from the chat config each time the holder is set up.
        holder.tvFromNick.setTextColor(ManagerProxy.getManager(IConfigManager.class).getChatConfig().getSenderColor());
        holder.tvToNick = (TextView) convertView.findViewById(R.id.chat_msg_to_nick);
        holder.tvToNick.setTextColor(ManagerProxy.getManager(IConfigManager.class).getChatConfig().getReceiverColor());
        holder.tvTagOfPM = (TextView) convertView.findViewById(R.id.tv_tag_of_PM);

        // content
        holder.ivContent = (ImageView) convertView.findViewById(R.id.image_content);
        // Unlike the video layout, the content image here is looked up as image_content.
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
