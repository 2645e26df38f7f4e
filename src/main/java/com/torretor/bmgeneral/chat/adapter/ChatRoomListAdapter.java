/*
 * Flattens chat rooms into one list that mixes category header rows (Cate) with room rows
 * (ChatRoom), so a ListView can show rooms grouped under their category. addChatRoom finds the
 * header for the room's category id and inserts the room inside that group, or creates a new
 * header followed by the room. setRoomList clears the list and replays addChatRoom for each room.
 * getItemViewType and getView branch on each element's runtime type, and isEnabled makes only room
 * rows clickable. None of the mutators notify the ListView.
 */
package com.torretor.bmgeneral.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.model.room.Cate;
import com.torretor.bmcore.model.room.ChatRoom;
import com.torretor.bmgeneral.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天室列表Adapter
 */
public class ChatRoomListAdapter extends BaseAdapter {

	/**
	 * Row types handed to ListView; each must be lower than VIEWTYPE_COUNT for view recycling to
	 * work.
	 */
	private static final int VIEWTYPE_CATE = 0;
	private static final int VIEWTYPE_ROOM = 1;
	private static final int VIEWTYPE_COUNT = 2;

	private Context context;
	/**
	 * Each Cate header is followed directly by the rooms of that category, up to the next header
	 * or the end of the list.
	 */
	private List<Object> roomList; // 包含{@value ChatRoom}和{@value Cate}
	private List<Cate> cateList;

	public ChatRoomListAdapter(Context context) {
		this.context = context;
		this.roomList = new ArrayList<Object>();
		this.cateList = new ArrayList<Cate>();
	}

	/**
	 * 新增一个聊天室到列表中 <br>
	 * 请遵照同一个{@link Cate}的聊天室需要排列在一起
	 * 
	 * @param chatRoom
	 */
	public void addChatRoom(ChatRoom chatRoom) {
		if (chatRoom == null)
			return;

		int cateid = chatRoom.getCateId();

		// Linear scan for the header with the room's category id; -1 means that category has no
		// group yet.
		int cateViewIndex = -1;
		for (int i = 0; i < roomList.size(); ++i) {
			if (roomList.get(i) instanceof Cate) {
				Cate tag = (Cate) roomList.get(i);
				if (tag.getCateID() == cateid) {
					cateViewIndex = i;
					break;
				}
			}
		}
		if (cateViewIndex != -1) {
			// 插入到第一个比较结果为1的聊天室之前
			int scaneIndex = cateViewIndex + 1;
			// A compareTo result of exactly 1 or the next category's header stops the scan; when
			// nothing stops it, scaneIndex reaches size and the room is appended.
			while (scaneIndex < roomList.size()) {
				if (roomList.get(scaneIndex) instanceof ChatRoom) {
					ChatRoom ptRoom = (ChatRoom) roomList.get(scaneIndex);
					if (ptRoom.compareTo(chatRoom) == 1) {
						break;
					}
				} else {
					// Reaching a Cate means this group has ended, so the room goes last in its
					// group. Example: in [Cate A, r1, r2, Cate B, r3], a new A room that neither
					// r1 nor r2 stops on lands at index 3, just before Cate B.
					break;
				}
				scaneIndex++;
			}
			roomList.add(scaneIndex, chatRoom);
		} else {
			// 出现新类别
			String cateName = ManagerProxy
					.getManager(IConfigManager.class).getChatConfig()
					.getCateName(cateid);
			Cate newCate = new Cate(cateid, cateName);
			// Rooms in the category whose id matches the chat config's default id are inserted at
			// index 0, ahead of every group; other new categories are appended at the end.
			int addPos = 0;
			// 默认类别放在最前面
			if (cateid != ManagerProxy
					.getManager(IConfigManager.class).getChatConfig()
					.getCateID()) {
				addPos = roomList.size();
			}
			// Both inserts use the same index, so the header added second pushes the room one
			// place right. Starting from an empty list: [room], then [Cate, room].
			roomList.add(addPos, chatRoom);
			roomList.add(addPos, newCate);
			cateList.add(newCate);
		}
	}

	/**
	 * Because addChatRoom looks up headers in roomList, both lists are cleared first so every
	 * category header is rebuilt from the new rooms.
	 */
	public void setRoomList(List<ChatRoom> roomList) {
		this.roomList.clear();
		this.cateList.clear();
		if (roomList != null) {
			for (ChatRoom chatRoom : roomList) {
				addChatRoom(chatRoom);
			}
		}
	}

	@Override
	public int getCount() {
		return roomList.size();
	}

	@Override
	public Object getItem(int position) {
		return roomList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows are disabled, so they are neither clickable nor selectable.
		return getItem(position) instanceof ChatRoom;
	}

	@Override
	public int getViewTypeCount() {
		return VIEWTYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		Object item = getItem(position);
		if (item instanceof Cate) {
			return VIEWTYPE_CATE;
		} else {
			return VIEWTYPE_ROOM;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ListView only hands back a convertView of the same view type, which is what makes the
		// tag casts below match the holder class.
		Object item = getItem(position);
		if (item instanceof Cate) {
			// 类别标签
			CateViewHolder holder;
			if (convertView == null) {
				// Inflated without a parent, so layout params from the item's root element are not
				// applied by the parent.
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_chat_room_tag, null);
				holder = new CateViewHolder();
				holder.tvCateName = (TextView) convertView
						.findViewById(R.id.tv_room_cate_tag);
				convertView.setTag(holder);
			} else {
				holder = (CateViewHolder) convertView.getTag();
			}
			Cate tag = (Cate) item;
			holder.tvCateName.setText(tag.getCateName());
		} else {
			// 具体聊天室
			RoomViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_chat_room, null);
				holder = new RoomViewHolder();
				holder.tvRoomName = (TextView) convertView
						.findViewById(R.id.tv_room_name);
				holder.tvUserCount = (TextView) convertView
						.findViewById(R.id.tv_user_count);
				holder.ivCamera = (ImageView) convertView
						.findViewById(R.id.iv_camera);
				holder.ivLock = (ImageView) convertView
						.findViewById(R.id.iv_lock);
				convertView.setTag(holder);
			} else {
				holder = (RoomViewHolder) convertView.getTag();
			}
			updateRoomViews(holder, (ChatRoom) item);
		}
		return convertView;
	}

	/**
	 * The user count renders as, for example, "[ 3/50 ]". Both icons are set to VISIBLE or GONE on
	 * every bind, so a recycled row cannot keep an icon from an earlier room.
	 */
	private void updateRoomViews(RoomViewHolder holder, ChatRoom room) {
		if (holder == null || room == null) {
			return;
		}

		holder.tvRoomName.setText(room.getRoomName());
		int maxUserCount = room.getMaxUsersCount();
		String userCount = String.format("[ %d/%d ]",
				room.getCurrentUserCount(), maxUserCount);
		holder.tvUserCount.setText(userCount);
		holder.ivCamera.setVisibility(room.isSupportVideo() ? View.VISIBLE : View.GONE);
		holder.ivLock.setVisibility(room.isLocked() ? View.VISIBLE : View.GONE);
	}

	// 类别标签Holder
	class CateViewHolder {
		/**
		 * Cached once per inflated header view, so findViewById runs only when a row is created.
		 */
		public TextView tvCateName;
	}

	// 聊天室Holder
	class RoomViewHolder {
		/**
		 * Filled once when a room row is inflated and reused on every later bind of that view.
		 */
		public TextView tvRoomName;
		public TextView tvUserCount;
		public ImageView ivCamera;
		public ImageView ivLock;
	}

}
