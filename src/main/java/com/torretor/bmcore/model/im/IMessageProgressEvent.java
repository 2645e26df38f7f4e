/*
 * Listener interface whose three callbacks, each tagged with an event id, report the progress,
 * success or failure of a file message, passing that Message.
 */
package com.torretor.bmcore.model.im;

import com.torretor.common.event.EventID;
import com.torretor.common.event.IEventListener;

public interface IMessageProgressEvent extends IEventListener {
	/** 文件传输进度 */
	@EventID(id = 4100)
	void onFileMessageProgress(Message message);

	/** 文件消息处理成功 */
	@EventID(id = 4101)
	void onFileMessageSuccess(Message message);

	/** 文件消息处理失败 */
	@EventID(id = 4102)
	void onFileMessageFailed(Message message);
}
