/*
 * Lists OperationItem labels in a ListView, with one TextView row per item. Rows are recycled
 * through a ViewHolder kept in the view tag. initData swaps in a new list reference without
 * notifying, so the caller must call notifyDataSetChanged afterwards.
 */
package com.torretor.bmgeneral.chat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torretor.bmgeneral.R;

import java.util.ArrayList;
import java.util.List;

public class OperationsListAdapter extends BaseAdapter {

	private List<OperationItem> opList = new ArrayList<OperationItem>();
	private FragmentActivity activity;

	public OperationsListAdapter(FragmentActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * The caller's list is stored as is, not copied, so later changes to it show up in getCount
	 * and getView.
	 */
	public void initData(List<OperationItem> opList) {
		this.opList = opList;
	}
	
	@Override
	public int getCount() {
		return opList.size();
	}

	@Override
	public OperationItem getItem(int position) {
		return opList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			final LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.item_operator_list, null);
			holder = new ViewHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_operator_item);
			// The color is set only at inflation; since every row uses black, recycled rows need
			// no reset.
			holder.tvTitle.setTextColor((Color.BLACK));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The text is set on every bind, so a recycled row always shows its current item's label.
		holder.tvTitle.setText(getItem(position).getText());
		return convertView;
	}

	class ViewHolder {
		public TextView tvTitle;
	}

}
