/*
 * Builds and shows the operator action list for one room member. Construction creates the dialog
 * and an empty adapter; the caller then sets the target with setUser and calls initOperations to
 * fill the list before show, since building the list reads that user. Which entries appear depends
 * on the current user's room privilege bits and on levels. Cancel and Deliver Mic ignore levels,
 * Block or Unblock needs a level no lower than the target's, and every other action needs a
 * strictly higher level. A tap runs operation, which sends the matching operator request or opens
 * a follow-up screen, then closes the dialog.
 */
package com.torretor.bmgeneral.chat.widget;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.operator.IOperatorManger;
import com.torretor.bmcore.manager.room.ChatRoomManager;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.manager.translation.ITranslationManager;
import com.torretor.bmcore.manager.translation.TranslationManager;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmcore.model.room.ChatRoom;
import com.torretor.bmcore.model.user.User;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.chat.IconsFragment;
import com.torretor.bmgeneral.chat.adapter.OperationItem;
import com.torretor.bmgeneral.chat.adapter.OperationsListAdapter;
import com.torretor.bmgeneral.room.ChatRoomMoveActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OperatorDialog {

	/**
	 * Action ids used as OperationItem ids; operation switches on them, and the list order comes
	 * from OperationItem's own ordering in initOperations.
	 */
	private static final int OPEID_DELIVER_MIC    = 1;    //派麦
	private static final int OPEID_BLOCK          = 2;	  //屏蔽
	private static final int OPEID_RELEAE_MIC     = 3;    //收麦
	private static final int OPEID_TAKE_MIC       = 4;    //上麦
	private static final int OPEID_DELIVER_CAM    = 5;    //派摄像头
	private static final int OPEID_CHANGE_NICK    = 6;    //改昵称
	private static final int OPEID_CHANGE_ICON    = 7;    //改标志
	private static final int OPEID_DISABLE_READ   = 8;    //禁止阅读
	private static final int OPEID_DISABLE_TALK   = 9;    //禁止发言
	private static final int OPEID_DISABLE_WRITE  = 10;   //禁止书写
	private static final int OPEID_KICK           = 11;   //踢出房间
	private static final int OPEID_RECOVER        = 12;   //恢复权限
	private static final int OPEID_OPVPM          = 13;   //更改语音处理方式
	private static final int OPEID_CHANGE_LEVEL   = 14;   //改等级与ugid
	private static final int OPEID_DERESTRICT     = 15;   //解限制
	private static final int OPEID_DERESTRICT_PERM= 16;   //永久解限制
	private static final int OPEID_BAN_7DAY       = 17;   //封顶7天
	private static final int OPEID_BAN_FOREVER	  = 18;   //永久封号
	private static final int OPEID_BAN_1HOUR      = 19;   //封号1小时
	private static final int OPEID_BAN_1DAY	 	  = 20;   //封号1天
	private static final int OPEID_INTERCEPT_VOICE= 21;   //拦截语音
	private static final int OPEID_CHANGE_COLOR   = 22;   //改颜色
	private static final int OPEID_SHOW_INFO      = 23;   //打印玩家信息
	private static final int OPEID_MOVE_USER      = 24;   //移用户
	private static final int CANCEL_ID            = 1000; //取消操作
	/**
	 * The target member; it must be set before initOperations or a tap, because both dereference
	 * it.
	 */
	private FragmentActivity activity;
	private Dialog dialog;
	private User user;
	/**
	 * Passed on to IconsFragment when the icon is changed.
	 */
	private int fragmentId;
	private OperationsListAdapter adapter;

	public OperatorDialog (FragmentActivity context, int fid) {
		activity = context;
		fragmentId = fid;
		// After construction the dialog exists, but its list stays empty until initOperations
		// runs.
		initDialog();
	}
	
	public void show() {
		dialog.show();
	}
		
	public void dismiss() {
		dialog.dismiss();
	}
	
	public void setUser(User user) {
		this.user = user;
	}

	private List<OperationItem> createOperationItemList() {
		List<OperationItem> listItem = new ArrayList<OperationItem>();
		TranslationManager tmanger = (TranslationManager) ManagerProxy.getManager(ITranslationManager.class);
        // me is compared by level with the target, and cr supplies the video-meeting state.
        User me = ManagerProxy.getManager(IUserManager.class).getMe();
        ChatRoom cr = ManagerProxy.getManager(IChatRoomManager.class).getCurrentChatRoom();
		// Cancel is always added; the final position comes from the sort in initOperations.
		listItem.add(new OperationItem(CANCEL_ID, tmanger.translate("Cancel")));
		// Deliver Mic needs the mic privilege and a target that is unrestricted, in no chat state
		// and not auto-replying, whatever the levels.
		if ((ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_MIC_BIT)) &&
		    (!user.isRestrict()) && (user.getChatState() == User.CHAT_STATUS_NONE) && (!user.isAutoRepling())) {
		    //派麦
			listItem.add(new OperationItem(OPEID_DELIVER_MIC, tmanger.translate("Deliver Mic")));
		}
		// A target ranked above the current user gets no further entries.
		if (user.getLevel() > me.getLevel()) {
		} else {
			// The label follows the target's current block flag; both labels share OPEID_BLOCK,
			// which toggles that flag.
			if (user.isBlock()) {
				//已屏蔽
				listItem.add(new OperationItem(OPEID_BLOCK, tmanger.translate("Unblock")));		
			} else {
				//未屏蔽
				listItem.add(new OperationItem(OPEID_BLOCK, tmanger.translate("Block")));	
			}
			// An equal level stops here, so the management actions below need the current user's
			// level to be strictly higher; with me at 5, a target at 3 continues, while a target
			// at 5 stops after Block.
			if (user.getLevel() == me.getLevel()) {
			} else {
				// Release Mic is offered only for a target currently on mic (CHAT_STATUS_MIC).
				if ((ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_MIC_BIT)) &&
				    (user.getChatState() == User.CHAT_STATUS_MIC)){
				    //收麦
					listItem.add(new OperationItem(OPEID_RELEAE_MIC, tmanger.translate("Release Mic")));
				}
				if ((ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_CAM_BIT)) &&
					 (cr.isVideoMeeting()) && (!user.isRestrict()) && 
                     (cr.getMeetingHostId() != user.getUserId()) && (user.getSupportVideoState() != User.CAMERA_STATUS_NONE)){
				}
				//更改名字
			   if (ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_CHANGENICK_BIT)) {
				    listItem.add(new OperationItem(OPEID_CHANGE_NICK, tmanger.translate("Change Nick")));
			   }
			   if (ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_CHANGEICON_BIT)) {
				    //更改图标
				    listItem.add(new OperationItem(OPEID_CHANGE_ICON, tmanger.translate("Change Icon")));
			   }
			   if (ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_DISABLEREAD_BIT)) {
			        //禁止阅读
			    	listItem.add(new OperationItem(OPEID_DISABLE_READ, tmanger.translate("Read Disabled")));
			   }
			   if (ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_DISABLETALK_BIT)) {
				    //禁止发言
				    listItem.add(new OperationItem(OPEID_DISABLE_TALK, tmanger.translate("Talk Disabled")));
			   }
			   if (ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_DISABLEWRITE_BIT)) {
				    //禁止书写
				    listItem.add(new OperationItem(OPEID_DISABLE_WRITE, tmanger.translate("Write Disabled")));	
			   }
			   if (ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_KICK_BIT)) {
				    //踢出房间
				    listItem.add(new OperationItem(OPEID_KICK, tmanger.translate("Kick")));
			   }
			   if (ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_RECOVER_BIT)) {
				    //恢复权限
				    listItem.add(new OperationItem(OPEID_RECOVER, tmanger.translate("Recover")));
			   }
			   if (ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_OPVPM_BIT)) {
				    //更改语音处理方式
				    listItem.add(new OperationItem(OPEID_OPVPM, tmanger.translate("OP VPM")));
			   }
			   
			   if (ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_CHANGELEVEL_BIT)) {	
			    //更改等级和UGID
			       listItem.add(new OperationItem(OPEID_CHANGE_LEVEL, tmanger.translate("Change Level")));
			    
			    // Derestrict and Permanent Derestrict appear only with the change-level privilege,
			    // for a restricted target whose ugid is non-zero.
			    if (user.getUgId() != 0) {
				if (user.isRestrict()) {
				     //解限制
					listItem.add(new OperationItem(OPEID_DERESTRICT, tmanger.translate("Derestrict")));
				   //永久解限制
				   listItem.add(new OperationItem(OPEID_DERESTRICT_PERM, tmanger.translate("Permanent Derestrict")));
				    }
			    }
			   }
			   
			   if (ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_BAN7DAY_BIT)) {
				   //封顶7天
				   listItem.add(new OperationItem(OPEID_BAN_7DAY, tmanger.translate("7 days")));
			   }
			   
			   if (ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_BANFOREVER_BIT)) {
				   //永久封号
				   listItem.add(new OperationItem(OPEID_BAN_FOREVER, tmanger.translate("Blackroom")));
			   }
			   
			   if (ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_BAN1HOUR_BIT)) {
				   //封号1小时
				   listItem.add(new OperationItem(OPEID_BAN_1HOUR, tmanger.translate("1 hour")));
			   }
			   if (ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_BAN1DAY_BIT)) {
				   //封号1天
				   listItem.add(new OperationItem(OPEID_BAN_1DAY, tmanger.translate("1 day")));
			   }
			   
			   if (ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_INTERCEPT_BIT)) {
			   }
			   
			   if (ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_CHANGECOLOR_BIT)) {
				   //改颜色
				   listItem.add(new OperationItem(OPEID_CHANGE_COLOR, tmanger.translate("Change Color")));
			   }
			   
			   if (ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_SHOWINFO_BIT)) {
				   //打印等级和UGID
				   listItem.add(new OperationItem(OPEID_SHOW_INFO, tmanger.translate("Show Level & Ugid")));
			   }
			   if (ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_MOVEUSER_BIT)) {
				   //移用户
				   listItem.add(new OperationItem(OPEID_MOVE_USER, tmanger.translate("Move User")));   
			   }

		}
		}
	   return listItem;
	}
	
    public void initOperations() {
    	// Rebuilt on every call so the list reflects current privileges and target state; call it
    	// after setUser and before show.
    	List<OperationItem> listItem = createOperationItemList();
    	Collections.sort(listItem);
    	adapter.initData(listItem);
    }

	private void initDialog() {
		dialog = new Dialog(activity, R.style.MyDialogTheme);
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_operator_list, null);
		ListView lv = (ListView)view.findViewById(R.id.list_operator);
		adapter = new OperationsListAdapter(activity);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				OperationItem item = adapter.getItem(position);
				// A null item is ignored and the dialog stays open.
				if(item != null) operation(item);
			}
		});
		dialog.setContentView(view);
		Window dialogWindow = dialog.getWindow();
		//获取屏幕尺寸
		Display display = activity.getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// The width is 80% of the default display's width; for example, a 1080 px wide display
		// gives 864 px.
		lp.width = (int) (display.getWidth() * 0.8);//宽度为屏幕的80%
        dialogWindow.setAttributes(lp);
		dialogWindow.setGravity(Gravity.BOTTOM);
		dialogWindow.setWindowAnimations(R.style.translatestyle);
		dialog.setCanceledOnTouchOutside(true);
	}
	
	
	private void operation(OperationItem item) {
		// Ids without a case, such as CANCEL_ID, only reach the final dismiss.
		switch(item.id) {
			case OPEID_KICK: {
				KickUserDialog.newInstance(activity, user, "GoodBye.").show();
				break;
			}
			case OPEID_MOVE_USER: {
				// If requestMoveUser returns false, the room-move activity is started for a result
				// with request code 3.
				if(!ManagerProxy.getManager(IOperatorManger.class).requestMoveUser(user)) {
					Intent intent = new Intent();
					intent.setClass(activity, ChatRoomMoveActivity.class);
					activity.startActivityForResult(intent, 3);	
				}
				break;
			}
			case OPEID_BLOCK: {
				// Block only flips the flag on the User object; no operator manager call is made.
				user.setBlock(!user.isBlock());
				break;	
			}	
			case OPEID_DISABLE_WRITE: {
				ManagerProxy.getManager(IOperatorManger.class).sendOPNoText(user.getUserId());
				dialog.dismiss();
				break;	
			}	
			case OPEID_DISABLE_TALK: {
				ManagerProxy.getManager(IOperatorManger.class).sendOPNoVoice(user.getUserId());
				break;	
			}
			case OPEID_DISABLE_READ: {
				ManagerProxy.getManager(IOperatorManger.class).sendOPNoReqText(user.getUserId());
				break;	
			}
			case OPEID_CHANGE_NICK: {
				ChangeNickDialog.newInstance(activity, user).show();
				break;	
			}
			case OPEID_CHANGE_ICON: {
				//更改头像
				FragmentManager fm = activity.getSupportFragmentManager();
				FragmentTransaction transaction= fm.beginTransaction();
				Fragment fragment = IconsFragment.newInstance(user.getUserId(), fragmentId);
				transaction.replace(R.id.realtabcontent, fragment); 
 			    transaction.commit();
				break;
			}
			case OPEID_SHOW_INFO: {
				ManagerProxy.getManager(IOperatorManger.class).sendOPQueryInfo(user.getUserId());
				break;
			}
			case OPEID_RELEAE_MIC: {
				ManagerProxy.getManager(IOperatorManger.class).sendOPPutMic(user.getUserId());
				break;
			}
			case OPEID_DELIVER_MIC: {
				ManagerProxy.getManager(IOperatorManger.class).sendOPGetMic(user.getUserId());
				break;
			}
			case OPEID_RECOVER: {
				ManagerProxy.getManager(IOperatorManger.class).sendOPClearNO(user.getUserId());
				break;
			}
		}
		// Every path ends by closing the dialog, Cancel included.
		dialog.dismiss();
	}

}
