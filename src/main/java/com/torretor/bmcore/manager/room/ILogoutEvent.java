/*
 * Listener for the logout event, id 4105, which passes a string of extra information.
 */
package com.torretor.bmcore.manager.room;

import com.torretor.common.event.EventID;
import com.torretor.common.event.IEventListener;

public interface ILogoutEvent extends
        IEventListener {

    /**
     * 用户已注销
     *
     * @param obj 附加信息
     */
    @EventID(id = 4105)
    public void onLogout(String obj);
}
