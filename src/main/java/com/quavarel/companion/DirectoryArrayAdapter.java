/*
 * Binds each DirectoryName to a directory_list row: the name shows at once, a gray circle stands
 * in until the profile picture's bytes arrive from Parse in the background. The image view is
 * tagged with its entry so a late download lands only on the row it was started for.
 */
package com.quavarel.companion;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.GetDataCallback;
import com.parse.ParseException;

import java.util.List;

/**
 * The directory's rows: each user's name and profile picture, fetched in the background.
 */
public class DirectoryArrayAdapter extends ArrayAdapter<DirectoryName> {
	private List<DirectoryName> directoryList;
	private Context context;

	public DirectoryArrayAdapter(List<DirectoryName> objects, Context context) {
		super(context, R.layout.directory_list, objects);
		this.directoryList = objects;
		this.context = context;
	}

	public int getCount() {
		return directoryList.size();
	}

	public DirectoryName getItem(int position) {
		return directoryList.get(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Recycled views are reused, but their children are looked up again on every bind.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.directory_list, null);
		}
		final DirectoryName p = directoryList.get(position);
		((TextView) v.findViewById(R.id.textViewDirName)).setText(p.getName());
		final ImageView picture = (ImageView) v.findViewById(R.id.imageViewDirPic);
		// Reset first so a recycled row never shows the previous user's picture while loading, or
		// when this user has none.
		picture.setImageResource(R.drawable.circlegray);
		// The callback compares this tag by reference; once the row is bound to another entry the
		// stale bytes are dropped.
		picture.setTag(p);
		if (p.getProfile() != null) {
			// Every bind starts a new request; a failed one leaves the gray circle.
			p.getProfile().getDataInBackground(new GetDataCallback() {
				@Override
				public void done(byte[] data, ParseException e) {
					// the row may show another user by now
					if (data != null && picture.getTag() == p)
						picture.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
				}
			});
		}
		return v;
	}
}
