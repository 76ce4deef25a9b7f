/*
 * Binds each ConvoName to a convo_list row, reusing views through a holder kept as the row's tag.
 * The sender decides the row's gravity and bubble colour, the carriers are appended to the time,
 * and the message size comes from the saved preference.
 */
package com.quavarel.companion;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The chat's rows: the partner's messages on the left, the user's on the right, in the text size
 * the chat menu chose.
 */
public class ConvoArrayAdapter extends ArrayAdapter<ConvoName> {
	/**
	 * Indexed by the saved textSize preference, which must be 0, 1 or 2; for example 1 gives 16
	 * sp.
	 */
	private static final float[] TEXT_SIZES = {12, 16, 22};
	/**
	 * The list the ArrayAdapter was built with, so changes to it show after notifyDataSetChanged.
	 */
	private List<ConvoName> convoList;
	private Context context;

	public ConvoArrayAdapter(List<ConvoName> objects, Context context) {
		super(context, R.layout.convo_list, objects);
		this.convoList = objects;
		this.context = context;
	}

	public int getCount() {
		return convoList.size();
	}

	public ConvoName getItem(int position) {
		return convoList.get(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// This holder is used only when a view is inflated; a recycled view brings its own from
		// the tag.
		ConvoHolder holder = new ConvoHolder();
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a null parent the root's layout params from the XML are not applied.
			v = vi.inflate(R.layout.convo_list, null);
			holder.bubbleView = (LinearLayout) v.findViewById(R.id.linearLayoutConvoBubble);
			holder.nameView = (TextView) v.findViewById(R.id.textViewConvoName);
			holder.timeView = (TextView) v.findViewById(R.id.textViewConvoTime);
			holder.messageView = (TextView) v.findViewById(R.id.textViewConvoMessage);
			holder.imageView = (ImageView) v.findViewById(R.id.imageViewConvoImage);
			v.setTag(holder);
		} else {
			holder = (ConvoHolder) v.getTag();
		}
		ConvoName p = convoList.get(position);
		((LinearLayout) v).setGravity(p.isFromPartner() ? Gravity.START : Gravity.END);
		holder.bubbleView.setBackgroundColor(p.isFromPartner() ? 0xFFE0E0E0 : 0xFFBBDEFB);
		holder.nameView.setText(p.getName());
		// Time "10:02" with carriers [app, badge] reads "10:02 via app, badge"; null or empty
		// carriers leave the time alone.
		holder.timeView.setText(p.getTime() + (p.getCarriers() == null || p.getCarriers().isEmpty() ? ""
				: " via " + TextUtils.join(", ", p.getCarriers())));
		holder.messageView.setText(p.getMessage());
		holder.messageView.setTextSize(TEXT_SIZES[SharedPrefUtil.getTextSize("textSize", context)]);
		// Visibility and bitmap are set on every bind so a recycled row never keeps the previous
		// message's picture.
		holder.imageView.setVisibility(p.getImage() != null ? View.VISIBLE : View.GONE);
		holder.imageView.setImageBitmap(p.getImage());
		return v;
	}

	private static class ConvoHolder {
		public LinearLayout bubbleView;
		public TextView nameView;
		public TextView timeView;
		public TextView messageView;
		public ImageView imageView;
	}
}
