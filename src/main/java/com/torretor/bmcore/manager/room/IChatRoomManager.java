package com.torretor.bmcore.manager.room;

import com.torretor.bmcore.manager.IManager;
import com.torretor.bmcore.model.room.ChatRoom;
import com.torretor.bmcore.model.user.User;

import java.util.List;

/**
 * 负责管理聊天室的接口
 */
public interface IChatRoomManager extends IManager {

    /**
     * 得到指定的聊天室
     * @param chatRoomId 聊天室 id
     * @return 指定id的聊天室
     */
    ChatRoom getChatRoom(int chatRoomId);

    /**
     * 得到聊天室列表
     * @return 聊天室列表
     */
    List<ChatRoom> getChatRoomList();

    /**
     * 向服务器发送请求，获取聊天室列表
     */
    void requestRoomList();

    /**
     * 进入某聊天室
     * @param chatRoom 进入的聊天室
     */
    void requestEnterRoom(ChatRoom chatRoom);

    /**
     * 向服务器发送退出房间的请求
     * @param leaveMessage 离开房间时的留言
     */
    void requestQuitRoom(String leaveMessage);

    /**
     * 退出聊天室的具体动作，如清除缓存信息等
     * @param type 退出聊天室的理由代码
     */
    void quitRoom(int type);

    /**
     * 得到当前用户在聊天室的顺序号信息
     * @return 用户在聊天室的顺序号
     */
    int getSequenceInRoom();

    /**
     * 得到当前所处于的聊天室的信息
     * @return 当前所处于的聊天室的信息
     */
    ChatRoom getCurrentChatRoom();

    /**
     * 得到当前所处于的聊天室 id
     * @return 当前所处于的聊天室 id
     */
    int getCurrentRoomId();

    /**
     * 判断当前客户端是否在某聊天室内
     * @return 当前客户端是否在某聊天室内
     */
    boolean isInRoom();

    /**
     * 判断 user 是否有 privilege 所定义的权限
     * @param user 某用户
     * @param privilege 与权限相关的常量
     * @return user 是否有 privilege 所定义的权限
     */
    boolean hasPrivilege(User user, int privilege);

    /**
     * 发送与位置相关的信息至服务器
     */
    void sendLocationUpdate();
}
