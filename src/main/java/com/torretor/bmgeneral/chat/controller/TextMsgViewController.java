/*
 * Binds a text message row: avatar, sender and receiver nicks, the private-message tag, and
 * content built as a SpannableString. That string carries inline gif emotions plus size, style,
 * underline and color spans, and the view also gets a background color and an asset font. When the
 * message has a clickable string, it is appended after a space as a ClickableSpan. A click parses
 * the message's click operation and either accepts a request through IUserManager or sends the
 * configured accept text through IMessageManager. No event listener is registered.
 */
package com.torretor.bmgeneral.chat.controller;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.chat.IMessageManager;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.gif.IGifManager;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmcore.model.BMClientException;
import com.torretor.bmcore.model.GifBean;
import com.torretor.bmcore.model.im.Message;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.chat.TextSettingActivity;
import com.torretor.bmgeneral.chat.controller.holder.TextViewHolder;
import com.torretor.common.util.ColorsUtils;
import com.torretor.common.util.log.LogUtils;
import com.torretor.common.widget.span.GifDrawableSpan;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

public class TextMsgViewController extends BaseMsgViewController<TextViewHolder> {

	private final String TAG = TextMsgViewController.class.getSimpleName();

	public TextMsgViewController(Context context, Message message, View convertView) {
		super(context, message, convertView);
	}

	@Override
	protected void preConfig() {}

	@Override
	protected void updateViews() {
		ImageLoader.getInstance().displayImage(message.getFromIconUrl(), holder.ivUser, options);
		// Linkify.ALL makes setText turn web, email, phone and map addresses in the content into
		// links.
		holder.tvContent.setAutoLinkMask(Linkify.ALL);
		if (message.getFromUid() != 0) {
			holder.tvFromNick.setText(message.getFromNick());
		}
		if (message.getToUid() != 0) {
			holder.tvToNick.setText(message.getToNick());
		} else {
			holder.tvToNick.setText("All");
		}

		int mySequence = ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom();
		// && binds tighter than ||, so the tag hides for public messages and for messages sent to
		// this user's nonzero room sequence, the same rule the image row uses.
		if (message.isPub() || message.getToUid() != 0 && message.getToUid() == mySequence) {
			holder.tvTagOfPM.setVisibility(View.GONE);
		} else {
			holder.tvTagOfPM.setVisibility(View.VISIBLE);
		}
		updateContantView();
	}

	private void updateContantView() {
		// message.getContent() must not be null, because both this constructor and the later
		// length call use it.
		SpannableString spannableString = new SpannableString(message.getContent());

		List<String> messageSplit= new ArrayList<String>();
		List<String> gifSplit = new ArrayList<String>();
		gifSplit.clear();

		// The two lists are read as alternating pieces: text i comes before gif i in the content,
		// so their lengths locate each gif's characters.
		gifSplit.addAll(message.getGifList());
		messageSplit.addAll(message.getTextList());

		// The loop runs over the longer of the two lists. begin advances by each text before a
		// gif, then by the gif itself.
		int iterateCount = messageSplit.size() > gifSplit.size() ? messageSplit.size() : gifSplit.size();

		int begin = 0;
		int end = 0;
		for (int i = 0; i < iterateCount; i++) {
			if (i < messageSplit.size()) {
				begin += messageSplit.get(i).length();
			}
			if (i < gifSplit.size()) {
				// For example, "x" then gif "[a]", then "" and gif "[bb]" give spans 1–4 and 4–8.
				end = begin + gifSplit.get(i).length();

				// A gif name unknown to IGifManager stays as plain text. A known gif whose
				// drawable is not loaded starts a download and also stays as text for this bind.
				GifBean gifBean = ManagerProxy.getManager(IGifManager.class).getGifBean(gifSplit.get(i));
				if (gifBean != null) {
					GifDrawable drawable = ManagerProxy.getManager(IGifManager.class).getGifDrawable(gifBean.getFilePath());
					if (drawable == null) {
						ManagerProxy.getManager(IGifManager.class).downloadEmotionFile(gifBean);
					} else {
						spannableString.setSpan(new GifDrawableSpan(drawable,
								holder.tvContent), begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
				// begin moves past the gif whether or not a span was set, which keeps later
				// offsets aligned with the content.
				begin = end;
			}
		}

		int contentLen = message.getContent().length();
		// Whole-text spans follow: text at 1.2 times size, then style, underline and foreground
		// color.
		spannableString.setSpan(new RelativeSizeSpan(1.2f), 0, contentLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Both flags together need BOLD_ITALIC; the single-style branches run only when exactly
		// one flag is set.
		if (message.isBold() == true && message.isItalic() == true) {
			spannableString.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, contentLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else if (message.isBold()) {
			spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, contentLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else if (message.isItalic()) {
			spannableString.setSpan(new StyleSpan(Typeface.ITALIC), 0, contentLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		if (message.isUnderline()) {
			spannableString.setSpan(new UnderlineSpan(), 0, contentLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// A null or empty color string falls back to the configured chat foreground color.
		if (message.getTxtColor() != null && !message.getTxtColor().equals("")) {
			spannableString.setSpan(new ForegroundColorSpan(ColorsUtils.getColor(message.getTxtColor())), 0, contentLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			spannableString.setSpan(new ForegroundColorSpan(ManagerProxy.getManager(IConfigManager.class).getChatConfig().getChatFgColor()),
					0, contentLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		if (message.getTxtBgColor() != null && !message.getTxtBgColor().equals("")) {
			holder.tvContent.setBackgroundColor(ColorsUtils.getColor(message.getTxtBgColor()));
		} else {
			// White is set when the message names no background, so a recycled row does not keep
			// another message's color.
			holder.tvContent.setBackgroundColor(ColorsUtils.getColor("#FFFFFF"));
		}

		// No font keeps the default typeface (null), also on a recycled row.
		holder.tvContent.setTypeface(message.getTxtFont() == null || message.getTxtFont().equals("")
				? null : getTypeface(message.getTxtFont()));
		holder.tvContent.setText(spannableString);

		// The clickable text is appended after setText, so it follows the styled content and lies
		// outside all its spans; LinkMovementMethod is what lets a ClickableSpan receive taps.
		if (message.getClickableString() != null && message.getClickableString().length() > 0) {
			SpannableString cs = new SpannableString(message.getClickableString());
			cs.setSpan(new ClickableSpan() {

				@Override
				public void onClick(View widget) {
					// The operation is "vpm:<sequence>" or "video:<sequence>". For example, "vpm:12"
					// calls acceptVpmRequest(12), and "video:12" sends user 12 the webcam accept text.
					String[] parts = message.getClickOperation().split(":");
					if (parts[0].equals("vpm")) {
						int targetSequence = Integer.parseInt(parts[1]);
						ManagerProxy.getManager(IUserManager.class).acceptVpmRequest(targetSequence);
					} else if (parts[0].equals("video")) {
						try {
							ManagerProxy.getManager(IMessageManager.class).sendTextMessage(Integer.parseInt(parts[1]),
									ManagerProxy.getManager(IConfigManager.class).getChatConfig().getPrivatecamAcceptMessage(), false);
						} catch (BMClientException e) {
							// A failed send is only logged; the click otherwise has no visible
							// effect.
							LogUtils.w(TAG, e.getMessage());
						}
					}
				}
			}, 0, message.getClickableString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.tvContent.setMovementMethod(LinkMovementMethod.getInstance());
			holder.tvContent.append(" ");
			holder.tvContent.append(cs);
		}
	}

	@Override
	public void setupListener() {}

	@Override
	protected TextViewHolder createViewHolder() {
		return new TextViewHolder();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.item_chat_content_list;
	}

	@Override
	protected void setupViewHolder() {
		holder.ivUser = (ImageView)convertView.findViewById(R.id.img_user_icon);
		holder.tvFromNick = (TextView)convertView.findViewById(R.id.chat_msg_from_nick);
		holder.tvFromNick.setTextColor(ManagerProxy.getManager(IConfigManager.class).getChatConfig().getSenderColor());
		holder.tvToNick = (TextView)convertView.findViewById(R.id.chat_msg_to_nick);
		holder.tvToNick.setTextColor(ManagerProxy.getManager(IConfigManager.class).getChatConfig().getReceiverColor());
		holder.tvTagOfPM = (TextView)convertView.findViewById(R.id.tv_tag_of_PM);
		holder.tvContent = (TextView)convertView.findViewById(R.id.msg_content);
	}

	/**
	 * Indexes into TextSettingActivity.FONTS_LIST, used as the case labels in getTypeface.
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

	/**
	 * Finds fontString's index in TextSettingActivity.FONTS_LIST, where the last match wins and no
	 * match keeps index 0, then loads that index's font from assets. For example, index 1 loads
	 * fonts/arial_black.ttf and index 3 loads fonts/Impact.ttf, while indexes 4 to 8 and any other
	 * value load fonts/Arial.ttf.
	 */
	private Typeface getTypeface(String fontString) {
		Typeface typeface;
		int type = 0;
		for (int i = 0; i < TextSettingActivity.FONTS_LIST.length; i++) {
			if (TextSettingActivity.FONTS_LIST[i].equals(fontString)) {
				type = i;
			}
		}

		switch (type) {
		case ARIAL:
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Arial.ttf");
			break;
		case ARIAL_BLACK:
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/arial_black.ttf");
			break;
		case COMIC_SANS_MS:
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/comic_sans_ms.ttf");
			break;
		case IMPACT:
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Impact.ttf");
			break;
		case MODERN:
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Arial.ttf");
			break;
		case VERDANA:
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Arial.ttf");
			break;
		case ROMAN:
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Arial.ttf");
			break;
		case GEORGIA:
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Arial.ttf");
			break;
		case TAHOMA:
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Arial.ttf");
			break;
		default:
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Arial.ttf");
		break;
		}

		return typeface;
	}
}
