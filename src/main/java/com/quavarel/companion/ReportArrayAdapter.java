/*
 * Fills a list with `ReportName` entries, each row showing a timestamp and five data fields from
 * the `tag_log_item` layout. Row views are reused. On first inflation their `TextView`s are found
 * once and kept in a holder stored as the view's tag, and later reuse reads them back from the
 * tag.
 */
package com.quavarel.companion;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class ReportArrayAdapter extends ArrayAdapter<ReportName> {

	private Context context;
	/**
	 * `getCount` and `getItem` read this list directly, so the adapter reflects changes to it once
	 * the list is refreshed.
	 */
	private List<ReportName> logList;

	public ReportArrayAdapter(List<ReportName> objects, Context context) {
		super(context, R.layout.tag_log_item, objects);
		this.logList = objects;
		this.context = context;
	}

	public int getCount() {
		return logList.size();
	}

	public ReportName getItem(int position) {
		return logList.get(position);
	}

	public long getItemId(int position) {
		// Ids are only as distinct as `ReportName.hashCode`; two entries with equal hashes share
		// an id.
		return logList.get(position).hashCode();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// This fresh holder is replaced by the cached one when a row is reused.
		ReportHolder holder = new ReportHolder();
		if (convertView == null) {
			LayoutInflater vi = 
					(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.tag_log_item, null);
			TextView tagLogTimeStamp = (TextView) v.findViewById(R.id.textViewLogTimestamp);
			TextView tvLD1 = (TextView) v.findViewById(R.id.textViewLogData1);
			TextView tvLD2 = (TextView) v.findViewById(R.id.textViewLogData2);
			TextView tvLD3 = (TextView) v.findViewById(R.id.textViewLogData3);
			TextView tvLD4 = (TextView) v.findViewById(R.id.textViewLogData4);
			TextView tvLD5 = (TextView) v.findViewById(R.id.textViewLogData5);
			LinearLayout linLayout = (LinearLayout) v.findViewById(R.id.linearLayoutLogData);
			holder.tvData1 = tvLD1;
			holder.tvData2 = tvLD2;
			holder.tvData3 = tvLD3;
			holder.tvData4 = tvLD4;
			holder.tvData5 = tvLD5;
			holder.tagLogTimeStampView = tagLogTimeStamp;
			holder.lnLayout = linLayout;
			v.setTag(holder);
		} else {
			holder = (ReportHolder) v.getTag();
		}

		ReportName p = logList.get(position);
		// The timestamp is set without a null check, unlike the data fields below.
		holder.tagLogTimeStampView.setText(p.getLastUpdate());
		if (p.getD1() != null)
			holder.tvData1.setText(p.getD1());
		else
			holder.tvData1.setText(""); // a recycled row keeps no old value
		if (p.getD2() != null)
			holder.tvData2.setText(p.getD2());
		else
			holder.tvData2.setText(""); // a recycled row keeps no old value
		if (p.getD3() != null)
			holder.tvData3.setText(p.getD3());
		else
			holder.tvData3.setText(""); // a recycled row keeps no old value
		if (p.getD4() != null)
			holder.tvData4.setText(p.getD4());
		else
			holder.tvData4.setText(""); // a recycled row keeps no old value
		if (p.getD5() != null)
			holder.tvData5.setText(p.getD5());
		else
			holder.tvData5.setText(""); // a recycled row keeps no old value

		return v;
	}

	private static class ReportHolder {
		public TextView tagLogTimeStampView;
		public LinearLayout lnLayout;
		public TextView tvData1;
		public TextView tvData2;
		public TextView tvData3;
		public TextView tvData4;
		public TextView tvData5;
	}
}
