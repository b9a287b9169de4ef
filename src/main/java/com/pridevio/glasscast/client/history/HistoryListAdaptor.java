/*
 * ArrayAdapter that shows history items from a list given by setHistory, inflating a row with a
 * title and a URL for each entry and refreshing the view after each change.
 */
package com.pridevio.glasscast.client.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pridevio.glasscast.client.R;

import java.util.ArrayList;

public class HistoryListAdaptor extends ArrayAdapter<HistoryItem> {

	private ArrayList<HistoryItem> historyItems;
	private LayoutInflater inflater;

	public HistoryListAdaptor(Context context) {
		super(context, android.R.layout.simple_list_item_1);
		inflater = LayoutInflater.from(context);
	}

	/**
	 * send collection of History Items to represent on UI
	 * @param pHistoryItem
	 */
	public void setHistory(ArrayList<HistoryItem> pHistoryItem) {
		// The list is kept by reference, so later changes the caller makes show after the next
		// refresh; setHistory must run before add, getCount, getItem or remove, since historyItems
		// starts null.
		this.historyItems = pHistoryItem;
		notifyDataSetChanged();
	}


	public void add(HistoryItem object) {
		historyItems.add(object);
		notifyDataSetChanged();
	}

	public int getCount() {
		return historyItems.size();
	}
	public HistoryItem getItem(int position) {
		return historyItems.get(position);
	}

	public void remove(HistoryItem object) {
		historyItems.remove(object);
		super.remove(object);
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		HistoryItem hi = getItem(position);
		// A recycled row keeps its ViewHolder in the tag, so the two findViewById lookups happen
		// only when a row is first inflated.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.messagelist_layout, null);
			vh = new ViewHolder();
			vh.titleTv = convertView.findViewById(R.id.titleTv);
			vh.urlTv = convertView.findViewById(R.id.urlTv);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder)convertView.getTag();
		}
		convertView.setBackgroundResource(R.drawable.spinner_background_ab_glasscast);

		vh.titleTv.setText(hi.getTitle());
		vh.urlTv.setText(hi.getUrl()); 
		return convertView;
	}

	class ViewHolder {
		TextView titleTv;
		TextView urlTv;
	}

}
