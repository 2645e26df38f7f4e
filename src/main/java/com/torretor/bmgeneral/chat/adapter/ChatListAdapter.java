/*
 * Backs a ListView of the messages in one conversation. The list is filled one message at a time
 * through addChatMessage, or all at once from the message manager through addAllMessage, and
 * emptied by clearMessage. For each row, getView asks MessageViewControllerFactory for a
 * controller chosen by the message, the recycled view and the row's view type, then returns that
 * controller's root view. None of the mutators call notifyDataSetChanged, so the caller must do so
 * after changing the list.
 */
package com.torretor.bmgeneral.chat.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.chat.IMessageManager;
import com.torretor.bmcore.model.im.Message;
import com.torretor.bmgeneral.chat.controller.MessageViewControllerFactory;
import com.torretor.bmgeneral.chat.controller.MessageViewType;

import java.util.ArrayList;

public class ChatListAdapter extends BaseAdapter {

	private final String TAG = "MessageManager";
	
	private Context mContext;
	private ArrayList<Message> messages = new ArrayList<>();

	public ChatListAdapter(Context context){
		mContext = context;
	}

	/**
	 * 添加一个消息对象到消息列表中
	 */
	public void addChatMessage(Message message){
		messages.add(message);
	}
	
	/**
	 * 加载所有的消息列表
	 */
	public void addAllMessage(int chattingWithId) {
		// The stored list is cleared before copying, so this replaces the contents rather than
		// appending; a null result from the manager leaves the adapter empty.
		ArrayList<Message> msgRecords = ManagerProxy.getManager(IMessageManager.class).getMessage(chattingWithId);
		messages.clear();
		if (msgRecords != null) {
			messages.addAll(msgRecords);
		}
	}

	/**
	 * 清空当前的消息对象
	 */
	public void clearMessage(){
		messages.clear();
	}
	
	/**
	 * 获取当前item对象
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message message = getItem(position);
		// The view type is passed along with convertView so the factory can match the recycled
		// view to the kind of controller it builds.
		return MessageViewControllerFactory.getMessageViewController(mContext,message, convertView,getItemViewType(position)).getRootView();
	}

	/**
	 * 获取当前控件类型
	 */
	@Override
	public int getItemViewType(int position) {
		Message msg = getItem(position);
		return MessageViewType.getMessageType(msg);
	}

	@Override
	public int getViewTypeCount() {
		// ListView requires every value from getItemViewType to stay below this count, so it is
		// tied to the number of MessageViewType constants.
		return MessageViewType.values().length;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Message getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so a message's id shifts whenever another message is inserted
		// before it.
		return position;
	}
}
