package com.torretor.bmcore.model.user;

import com.torretor.common.event.EventID;
import com.torretor.common.event.IEventListener;

/**
 * Listen Listener for User Event.
 */
public interface IUserEvent extends IEventListener {

    /**
     * Notification for received User.
     *
     * @param user Received User.
     */
    @EventID(id = 4112)
    void onReceiveUser(User user);

    /**
     * Notification for received new User.
     *
     * @param user Received New User.
     */
    @EventID(id = 4113)
    void onReceiveNewUser(User user);

    /**
     * Notification for User nickname changed.
     *
     * @param user Changed User.
     */
    @EventID(id = 4114)
    void onChangeUserName(User user);

    /**
     * Notification for User User-Defination changed.
     *
     * @param user Changed User.
     */
    @EventID(id = 4115)
    void onChangeUserDefined(User user);

    /**
     * Notification for User Level changed.
     *
     * @param user Changed User.
     */
    @EventID(id = 4118)
    void onChangeUserLevel(User user);

    /**
     * Notification for User Video Status changed.
     *
     * @param user Changed User.
     */
    @EventID(id = 4117)
    void onChangeUserVideoStatus(User user);

    /**
     * Notification for User quit.
     *
     * @param user Quiting User.
     */
    @EventID(id = 4119)
    void onUserQuit(User user);

    /**
     * Select User.
     *
     * @param user Selected User.
     */
    @EventID(id = 4120)
    void onSelectUser(User user);

    /**
     * Notification for User Chat Status changed.
     *
     * @param user Changed User.
     */
    @EventID(id = 65556)
    void onChangeUserChatStatus(User user);

}
