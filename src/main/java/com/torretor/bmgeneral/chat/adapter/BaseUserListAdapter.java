package com.torretor.bmgeneral.chat.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torretor.bmcore.config.ChatConfig;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmcore.model.user.User;
import com.torretor.bmgeneral.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Room user rows shared by the public user list and the PM list. The rows are kept in the order
 * of {@link IUserManager#getDisplayedUserList()}: ascending user id, then a stable sort by
 * {@link User#compareTo(User)}.
 */
public abstract class BaseUserListAdapter extends BaseAdapter {

    /** Ascending user id, the order the manager's SparseArray hands users to its sort. */
    private static final Comparator<User> BY_USER_ID = new Comparator<User>() {
        @Override
        public int compare(User lhs, User rhs) {
            return Integer.compare(lhs.getUserId(), rhs.getUserId());
        }
    };

    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_default)
            .showImageOnFail(R.drawable.ic_default)
            .cacheInMemory(true).cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    protected Context context;
    private List<User> users = new ArrayList<User>();

    public BaseUserListAdapter(Context context) {
        this.context = context;
    }

    /** Row layout holding iv_user_icon, tv_user_nick and tv_user_state. */
    protected abstract int getLayoutId();

    /** Binds what the subclass adds to the common row. */
    protected abstract void bindExtra(View convertView, User user);

    /**
     * 重新加载当前显示的用户列表
     */
    public void reInitUserData() {
        users.clear();
        users.addAll(ManagerProxy.getManager(IUserManager.class).getDisplayedUserList());
        notifyDataSetChanged();
    }

    /**
     * 新增一个用户; an entry with the same id is replaced.
     */
    public void addUser(User user) {
        removeById(user.getUserId());
        users.add(user);
        sort();
    }

    /**
     * 删除一个用户. The quit event may carry null when the user was unknown.
     */
    public void removeUser(User user) {
        if (user == null) {
            return;
        }
        removeById(user.getUserId());
        notifyDataSetChanged();
    }

    /**
     * Re-sorts after a change of the user. A change may also show or hide the user (level,
     * unhiding), so membership follows {@link User#canDisplay()} as in getDisplayedUserList.
     */
    public void sortUser(User user) {
        removeById(user.getUserId());
        if (user.canDisplay()) {
            users.add(user);
        }
        sort();
    }

    private void removeById(int userId) {
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getUserId() == userId) {
                users.remove(i);
                return;
            }
        }
    }

    private void sort() {
        Collections.sort(users, BY_USER_ID);
        Collections.sort(users);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public User getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(getLayoutId(), parent, false);
            holder = new ViewHolder();
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_user_icon);
            holder.tvNick = (TextView) convertView.findViewById(R.id.tv_user_nick);
            holder.tvState = (TextView) convertView.findViewById(R.id.tv_user_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        User user = getItem(position);
        holder.tvNick.setText(user.getNick());
        holder.tvNick.setTextColor(user.getNickColor());
        holder.tvState.setText(getStateText(user));
        holder.tvState.setTextColor(user.getIndicatorTextColor());
        ImageLoader.getInstance().displayImage(getIconUrl(user), holder.ivIcon, options);
        bindExtra(convertView, user);
        return convertView;
    }

    /**
     * Level indicator text followed by the mic, private-chat and camera marks, e.g. "VIP [Mic] [Cam]".
     */
    private String getStateText(User user) {
        StringBuilder state = new StringBuilder();
        if (user.getIndicatorText() != null) {
            state.append(user.getIndicatorText());
        }
        if (user.getChatState() == User.CHAT_STATUS_MIC) {
            state.append(" [Mic]");
        } else if (user.getChatState() == User.CHAT_STATUS_VPM) {
            state.append(" [PM]");
        }
        if (user.getSupportVideoState() == User.CAMERA_STATUS_ON) {
            state.append(" [Cam]");
        }
        return state.toString().trim();
    }

    /**
     * Same URL rule as Message.setFromUid: icons up to the configured maximum come from the main
     * site's head-image path, higher numbers from the server's default-face path.
     */
    private String getIconUrl(User user) {
        IConfigManager configManager = ManagerProxy.getManager(IConfigManager.class);
        ChatConfig config = configManager.getChatConfig();
        int icon = user.getUserIcon();
        if (icon <= config.getMaxHeadPicNum()) {
            return config.getMainSiteUrl() + "/" + config.getHeadImagePath() + "/" + icon + ".gif";
        }
        return "http://" + configManager.getBmServerName() + config.getUserDefHeadImagePath() + icon + ".gif";
    }

    class ViewHolder {
        public ImageView ivIcon;
        public TextView tvNick;
        public TextView tvState;
    }
}
