/*
 * Shows a grid of head icons and applies the tapped one, then swaps the tab content to another
 * screen. newInstance stores a target user id and a screen id in the arguments; createView copies
 * them into fields before initView wires the listeners that read them. The grid's image URLs are
 * built from the chat config, one per icon number from 1 up to the configured maximum. A tap
 * either asks the tools manager to change the icon (no target user) or sends a set-extra-data
 * message for the target user over the socket. Then it replaces the tab content with the chat,
 * private-message or tools screen.
 */
package com.torretor.bmgeneral.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torretor.bmcore.connection.BMSocket;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.manager.tools.IToolsManager;
import com.torretor.bmcore.protocol.message.out.BMOutMsgOPSetExtData1;
import com.torretor.bmgeneral.R;
import com.torretor.common.util.log.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class IconsFragment extends TabHostStatusFragment {
	private static final String TAG = "IconsFragment";

	public static final int FRAMENT_ID_CHAT = 1;
	public static final int FRAMENT_ID_PM = 2;
	public static final int FRAMENT_ID_TOOLS = 3;
	/**
	 * Both fields default to -1 when no arguments were set. In that case the back button matches
	 * no case and does nothing, and a grid tap takes the tools-manager path.
	 */
	private int fragmentId = -1;
	private int userId = -1;

	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_default)
			.showImageOnFail(R.drawable.ic_default).cacheInMemory(true)
			.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

	/**
	 * A targetUserId of -1 makes taps change the icon through the tools manager rather than
	 * sending a message about another user.
	 */
	public static IconsFragment newInstance(int targetUserId, int fragmentId) {
		IconsFragment tf = new IconsFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("USER_ID", targetUserId);
		bundle.putInt("FRAGMENT_ID", fragmentId);
		tf.setArguments(bundle);
		return tf;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_icons, null);
		// Arguments are null when the fragment is built with its plain constructor rather than
		// newInstance. The fields then keep -1.
		if (getArguments() != null) {
			userId = getArguments().getInt("USER_ID");
			fragmentId = getArguments().getInt("FRAGMENT_ID");
		}
		initView(view);
		return view;
	}

	private void initView(View view) {
		view.findViewById(R.id.icons_title_bar).setBackgroundColor(
				ManagerProxy.getManager(IConfigManager.class).getChatConfig()
						.getAppBgColor());

		((TextView) view.findViewById(R.id.tv_back))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Maps the stored screen id back to the screen to return to. Any other
						// value, including -1, leaves this screen showing.
						switch (fragmentId) {
						case FRAMENT_ID_CHAT:
							setChatFragment();
							break;
						case FRAMENT_ID_PM:
							setPmListFragment();
							break;
						case FRAMENT_ID_TOOLS:
							setToolsFragment();
							break;
						}
					}
				});

		GridView gridView = (GridView) view.findViewById(R.id.gv_icons);

		String cdnSite = ManagerProxy.getManager(IConfigManager.class)
				.getChatConfig().getMainSiteUrl().toString();
		String headImagePath = ManagerProxy.getManager(IConfigManager.class)
				.getChatConfig().getHeadImagePath();
		ManagerProxy
				.getManager(IConfigManager.class).getChatConfig()
				.getUserDefHeadImagePath();
		int maxHeadPicNum = ManagerProxy.getManager(IConfigManager.class)
				.getChatConfig().getMaxHeadPicNum();

		List<String> icons = new ArrayList<String>();
		// Numbering starts at 1 so that grid position p shows icon p+1, the same number sent on
		// tap. With a maximum of 3, position 0 loads ".../1.gif" and sends 1. A maximum of 0 or
		// less gives an empty grid.
		for (int i = 1; i <= maxHeadPicNum; i++) {
			icons.add(cdnSite + "/" + headImagePath + "/" + i + ".gif");
		}
		GridAdapter adapter = new GridAdapter(getActivity());
		adapter.setData(icons);
		gridView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LogUtils.d(TAG, "Grid Item = " + position);
				if (userId == -1) {
					ManagerProxy.getManager(IToolsManager.class)
							.requestChangeIcon(position + 1);
					setToolsFragment();
				} else {
					// The message carries this user's sequence in the room, the target user id and
					// the chosen icon number. It is sent before the screen changes.
					BMOutMsgOPSetExtData1 msg = new BMOutMsgOPSetExtData1();
					msg.setP2MyUid(ManagerProxy
							.getManager(IChatRoomManager.class)
							.getSequenceInRoom());
					msg.setP3TargetUid(userId);
					msg.setP4ExtData1(position + 1);
					BMSocket.getInstance().sendRequest(msg);

					// When the screen id is the tools screen, the message is sent but the grid
					// stays shown.
					if (fragmentId == FRAMENT_ID_CHAT) {
						setChatFragment();
					} else if (fragmentId == FRAMENT_ID_PM) {
						setPmListFragment();
					}
				}

			}
		});
	}

	/**
	 * Each of these three helpers replaces whatever is in the tab container with a fresh fragment
	 * instance. It needs the fragment to still be attached, because it goes through getActivity().
	 */
	private void setToolsFragment() {
		FragmentTransaction transaction = this.getActivity()
				.getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.realtabcontent, new ToolsFragment());
		transaction.commit();
	}

	private void setChatFragment() {
		FragmentTransaction transaction = this.getActivity()
				.getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.realtabcontent, new ChatFragment());
		transaction.commit();
	}

	private void setPmListFragment() {
		FragmentTransaction transaction = this.getActivity()
				.getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.realtabcontent, new PmListFragment());
		transaction.commit();
	}

	class GridAdapter extends BaseAdapter {
		private Context mContext;
		private List<String> mUrlStrs;

		public GridAdapter(Context c) {
			mContext = c;
			mUrlStrs = new ArrayList<String>();
		}

		/**
		 * Copies the given list into the adapter's own list, so later changes to the caller's list
		 * don't show in the grid. A null argument just empties it.
		 */
		public void setData(List<String> urlStrs) {
			mUrlStrs.clear();
			if (urlStrs != null) {
				mUrlStrs.addAll(urlStrs);
			}
		}

		@Override
		public int getCount() {
			return mUrlStrs.size();
		}

		@Override
		public Object getItem(int position) {
			return mUrlStrs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Recycled cells keep their ViewHolder in the view tag, so findViewById runs only when
			// a cell is first inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.grid_view_item, null);
				viewHolder = new ViewHolder();
				viewHolder.ivHeadImage = (ImageView) convertView
						.findViewById(R.id.iv_head_image);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Square cells, four per screen width
			int intemWidth = (getActivity().getWindowManager()
					.getDefaultDisplay().getWidth() - 20) / 4;
			// Example: a 1080-pixel-wide display gives (1080 - 20) / 4 = 265, so each image is 265
			// by 265 pixels. The size is recomputed on every bind.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					intemWidth, intemWidth);
			viewHolder.ivHeadImage.setLayoutParams(params);

			ImageLoader.getInstance().displayImage((String) getItem(position),
					viewHolder.ivHeadImage, options);
			return convertView;

		}
	}

	class ViewHolder {
		public ImageView ivHeadImage;
	}
}
