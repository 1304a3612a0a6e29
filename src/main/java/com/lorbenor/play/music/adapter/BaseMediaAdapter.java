/*
 * Handles row reuse for list adapters. Subclasses supply the context, the row layout and a holder
 * factory. getView either inflates a row and stores a new holder as its tag, or takes the holder
 * back from a reused row. It then calls bindData with the position.
 */
package com.lorbenor.play.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class BaseMediaAdapter extends BaseAdapter {
	
	protected abstract Context getContext(); 
	protected abstract int getLayoutId();
	protected abstract ViewHolder createHolder();
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(getLayoutId(), null);
			holder = createHolder();
			holder.findViews(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.bindData(position);
		return convertView;
	}
	protected interface ViewHolder {
		public void findViews(View v);
		public void bindData(int position);
	}
	
}
