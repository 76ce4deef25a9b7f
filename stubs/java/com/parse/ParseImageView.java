package com.parse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the Parse UI library's ParseImageView, which no registry here serves: shows the
 * placeholder, then the picture of its ParseFile once loadInBackground has fetched it.
 */
public class ParseImageView extends ImageView {
    private Drawable placeholder;
    private ParseFile file;

    public ParseImageView(Context context) {
        super(context);
    }

    public ParseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlaceholder(Drawable placeholder) {
        this.placeholder = placeholder;
        if (file == null)
            setImageDrawable(placeholder);
    }

    public void setParseFile(ParseFile file) {
        this.file = file;
        setImageDrawable(placeholder);
    }

    public void loadInBackground(final GetDataCallback callback) {
        if (file == null) {
            if (callback != null)
                callback.done(null, new ParseException(ParseException.MISSING_OBJECT_ID, "No file to load"));
            return;
        }
        final ParseFile loading = file;
        loading.getDataInBackground(new GetDataCallback() {
            @Override
            public void done(byte[] data, ParseException e) {
                // a row reused for another file meanwhile keeps its own picture
                if (e == null && data != null && loading == file) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap != null)
                        setImageBitmap(bitmap);
                }
                if (callback != null)
                    callback.done(data, e);
            }
        });
    }
}
