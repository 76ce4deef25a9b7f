/*
 * Fills a list with `RequestName` entries, each row showing a user's name, email, time and an
 * admin label from the `request_users` layout. As in the report adapter, each row's `TextView`s
 * are looked up once and cached in a holder kept as the view's tag for reuse.
 */
package com.quavarel.companion;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class RequestArrayAdapter extends ArrayAdapter<RequestName> {

	private Context context;
	/**
	 * `getCount` and `getItem` read this list directly rather than the superclass's copy.
	 */
	private List<RequestName> requestList;
	
	public RequestArrayAdapter(List<RequestName> objects, Context context){
		
		super(context, R.layout.request_users, objects);
		this.requestList=objects;
		this.context=context;
	}
	
	public int getCount() {
		return requestList.size();
	}

	public RequestName getItem(int position) {
		return requestList.get(position);
	}

	public long getItemId(int position) {
		// Ids are only as distinct as `RequestName.hashCode`.
		return requestList.get(position).hashCode();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		RequestHolder holder = new RequestHolder();

		if (convertView == null) {
			LayoutInflater vi = 
					(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.request_users, null);
			TextView requestNameV = (TextView) v.findViewById(R.id.textViewUserNameReq);
			TextView requestEmailV = (TextView) v.findViewById(R.id.textViewUserEmail);
			TextView requestDateV = (TextView) v.findViewById(R.id.textViewUserDate);
			TextView requestAdminV = (TextView) v.findViewById(R.id.textViewIsAdmin);

			holder.requestNameView = requestNameV;
			holder.requestEmailView = requestEmailV;
			holder.requestDateView = requestDateV;
			holder.requestIsAdmin= requestAdminV;
			v.setTag(holder);
		} else {
			holder = (RequestHolder) v.getTag();
		}

		RequestName p = requestList.get(position);
		holder.requestNameView.setText(p.getName());
		holder.requestEmailView.setText(p.getEmail());
		holder.requestDateView.setText(p.getTime());
		
		// Clearing the label for non-admins keeps a reused row from showing a stale "Admin".
		if(p.getAdmin())
			holder.requestIsAdmin.setText("Admin");
		else
			holder.requestIsAdmin.setText("");

		return v;
	}

	private static class RequestHolder {
		
		public TextView requestNameView;
		public TextView requestEmailView;
		public TextView requestDateView;
		public TextView requestIsAdmin;
	}
}
