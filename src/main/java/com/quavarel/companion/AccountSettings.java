/*
 * Shows the signed-in Parse user's profile and organisation details, and lets them pick and upload
 * a new profile picture. All loading runs through RemoteDataTask, which reads the user fields,
 * fetches the "profile" file, and queries the first role containing the user to fill in the domain
 * name, address and image. The "menu_image" item opens a gallery picker. onActivityResult keeps
 * the picked bitmap in tagBmp and shows a preview with a save prompt drawn over it. Tapping the
 * image uploads tagBmp and, if the save succeeds, clears it and reloads everything.
 */
package com.quavarel.companion;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;

public class AccountSettings extends Activity {
    /**
     * Shows the current profile picture, and works as the save button while a picked picture is
     * pending.
     */
    ImageView ivUserImg;
    ImageView ivDomImg;
    TextView tvUsername, tvEmail, tvName;
    TextView tvDomName, tvDomAddr1, tvDomAddr2, tvDomAddrSuffix;
    /**
     * A new progress dialog is assigned on every RemoteDataTask run, and each run dismisses the
     * dialog it created.
     */
    private Dialog pDialog;
    /**
     * Holds the picked picture without the overlay. Non-null means an upload is pending. This is
     * the bitmap that gets uploaded, so the saved image never carries the "Press to Save Image"
     * banner.
     */
    Bitmap tagBmp;
    /**
     * Request code sent with the gallery-pick intent. onActivityResult ignores results that carry
     * any other code.
     */
    private static final int CAMERA_REQUEST = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_settings);
        // Views must be bound before the task and the listener below use them.
        connectViews();

        // Starts with nothing pending, so taps on the image do nothing until a picture is picked.
        tagBmp = null;

        //fetch the data on a separate thread if android version is greater than 3.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On API 11 and later the task goes to the thread pool, so it does not queue behind
            // other AsyncTasks on the default serial executor.
            new RemoteDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new RemoteDataTask().execute();
        }

        // define an on click listener to upload the picked image
        ivUserImg.setOnClickListener(new View.OnClickListener() {
            // Acts only when tagBmp holds a picked picture. It is encoded as a lossless PNG, so
            // the quality argument has no effect, and stored as the user's "profile" file.
            @Override
            public void onClick(View v) {

                // is there a bitmap in the buffer?
                if (tagBmp != null) {
                    // if so, define an output stream
                    ByteArrayOutputStream stream=new ByteArrayOutputStream();
                    // compress the bitmap to a png and add it to the stream
                    tagBmp.compress(Bitmap.CompressFormat.PNG,100,stream);
                    // convert the stream to a byte array
                    byte[] byteArray = stream.toByteArray();
                    // Disabled during the save so repeated taps cannot start overlapping uploads.
                    // The callback re-enables it whether or not the save succeeded.
                    ivUserImg.setEnabled(false);

                    // create our result image as a parse file and upload it
                    final ParseFile fileUpload = new ParseFile("image.png",byteArray);
                    // Sets the user's "profile" field locally. saveInBackground then sends the new
                    // file along with the user.
                    ParseUser.getCurrentUser().put("profile", fileUpload);
                    ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            ivUserImg.setEnabled(true);
                            // On failure tagBmp and the preview are kept, so another tap retries
                            // the same upload.
                            if(e == null) {
                                Toast.makeText(AccountSettings.this, "Profile Image Saved", Toast.LENGTH_SHORT).show();

                                // set bitmap back to null and reload image
                                tagBmp = null;
                                //fetch data on separate thread if device is > API 3.0
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    // Reloading replaces the bannered preview with the stored
                                    // profile image fetched back from Parse.
                                    new RemoteDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    new RemoteDataTask().execute();
                                }
                            }
                        }
                    });
                }

            }
        });
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker's result is handled. A cancelled pick, or any result other than
        // RESULT_OK, leaves the shown image and tagBmp unchanged.
        switch(requestCode) {
            case CAMERA_REQUEST:
                if(resultCode == Activity.RESULT_OK){
                    Uri selectedImage = data.getData();
                    // Asks for a 320 by 320 picture. A null result is ignored, so nothing changes.
                    Bitmap bmp = Bitmapper.loadFace(null, getContentResolver(), selectedImage, 320, 320);
                    if(bmp != null) {
                        Log.d("bmpGet", "onActivityResult() - Face bitmap w:" + bmp.getWidth() + " h:" + bmp.getHeight());
                        tagBmp = bmp;

                        if(tagBmp != null) {
                            // create a paint object
                            Paint paint = new Paint();
                            paint.setAntiAlias(true);

                            // The overlay is drawn on a mutable ARGB_8888 copy, which leaves
                            // tagBmp unmarked for the upload.
                            Bitmap workingBitmap = Bitmap.createBitmap(tagBmp);
                            Bitmap mutableBitmap = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);

                            Canvas canvas = new Canvas(mutableBitmap);

                            // An alpha of 50 out of 255 gives a faint, mostly transparent black
                            // strip.
                            paint.setColor(Color.argb(50,0,0,0));

                            // The strip covers the bottom 55 pixels (y 265 to 320) across a width
                            // of 320, matching the size requested above.
                            canvas.drawRect(new Rect(0,265,320,320), paint);

                            // setup the text color
                            paint.setColor(Color.WHITE);
                            // text size in pixels
                            paint.setTextSize(30);
                            paint.setTextAlign(Paint.Align.CENTER);
                            // With centre alignment, x 160 is the middle of a 320-wide image. y
                            // 315 is the text baseline, which sits inside the strip.
                            canvas.drawText("Press to Save Image", 160, 315, paint);

                            ivUserImg.setImageBitmap(mutableBitmap);
                        }
                    }
                }
        }
    }

    // handle all of our view
    private void connectViews() {
        ivUserImg = (ImageView)findViewById(R.id.imageViewProImage);
        ivDomImg = (ImageView)findViewById(R.id.imageViewProDomImg);
        tvUsername = (TextView)findViewById(R.id.textViewProUsername);
        tvEmail = (TextView)findViewById(R.id.textViewProEmail);
        tvName = (TextView)findViewById(R.id.textViewProName);
        tvDomName = (TextView)findViewById(R.id.textViewProDomName);
        tvDomAddr1 = (TextView)findViewById(R.id.textViewProDomAddr1);
        tvDomAddr2 = (TextView)findViewById(R.id.textViewProDomAddr2);
        tvDomAddrSuffix = (TextView)findViewById(R.id.textViewProDomAddrSuffix);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, MainActivity is opened explicitly and this activity
        // finishes, so back always leads to MainActivity rather than to whatever the back stack
        // holds.
        super.onBackPressed();
        Intent i = new Intent(AccountSettings.this, MainActivity.class);
        startActivity(i);
        finish();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_account_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;
        int id = item.getItemId();
		// The picker result comes back to onActivityResult under CAMERA_REQUEST.
		if (id == R.id.menu_image) {
            // Open the image picker for a new profile image.
            Intent getPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(getPhoto, CAMERA_REQUEST);

            res = true;
		} else if (id == R.id.menu_change_pw) {
            res = true;
		} else if (id == R.id.menu_change_email) {
            res = true;
		} else if (id == android.R.id.home) {
            Intent intent = new Intent(AccountSettings.this, MainActivity.class);
            startActivity(intent);
            finish();
			res = super.onOptionsItemSelected(item);
		} else res = super.onOptionsItemSelected(item);
		
		
		return res;
	}

    /**
     * doInBackground does no work, so all loading is started from onPostExecute on the UI thread.
     * The network fetches continue through Parse callbacks that set the views when they complete.
     */
    private class RemoteDataTask extends AsyncTask<Void, Void, Void> {

        public RemoteDataTask() {
        }

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and can be cancelled by the user. Cancelling does not
            // stop the task or its fetches.
            pDialog = ProgressDialog.show(AccountSettings.this, "", "Loading...", true);
            pDialog.setCancelable(true);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // nothing here!
            return null;
        }


        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * The dialog is dismissed at the end of this method, right after the requests are issued.
         * The profile image, domain details and domain image may therefore arrive after it closes.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // load up the profile image if we've saved it
            ParseFile image = ParseUser.getCurrentUser().getParseFile("profile");
            // A user with no saved "profile" file keeps whatever ivUserImg already shows.
            if(image != null) {
                image.getDataInBackground(new GetDataCallback() {
                    @Override
                    public void done(byte[] bytes, ParseException e) {
                        // Null bytes leave the image unchanged, and the error is not reported.
                        if (bytes != null) {
                            BitmapFactory.Options myOptions = new BitmapFactory.Options();
                            myOptions.inDither = true;
                            myOptions.inScaled = false;
                            myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            myOptions.inPurgeable = true;

                            // The downloaded bytes are decoded, then copied into a mutable
                            // ARGB_8888 bitmap before display.
                            Bitmap facePhoto = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            // copy into a mutable bitmap
                            Bitmap workingBitmap = Bitmap.createBitmap(facePhoto);
                            Bitmap mutableBitmap = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);

                            ivUserImg.setImageBitmap(mutableBitmap);
                        }
                    }
                });
            }
            // load up the rest of the data
            tvEmail.setText(ParseUser.getCurrentUser().getEmail());
            tvUsername.setText(ParseUser.getCurrentUser().getUsername());
            tvName.setText(ParseUser.getCurrentUser().getString("firstname") + " " + ParseUser.getCurrentUser().getString("lastname"));

            ParseUser user = ParseUser.getCurrentUser();
            ParseQuery<ParseRole> queryRole = ParseRole.getQuery();
            // Finds the first role whose "users" relation contains this user. include("domain")
            // brings the domain object back with the role, so its fields can be read below without
            // another fetch.
            queryRole.whereEqualTo("users",user);
            queryRole.include("domain");
            queryRole.getFirstInBackground(new GetCallback<ParseRole>() {
                @Override
                public void done(ParseRole objects, ParseException e) {
                    // On any error the domain views stay as the layout left them.
                    if (e == null) {
                        String domainStr = objects.getString("name");
                        String domainIdStr = objects.getObjectId();
                        // Domain details are filled in only when the role has a name, an object
                        // id and a domain.
                        if(domainStr != null && domainIdStr != null && objects.getParseObject("domain") != null) {
                            Log.d("domain", domainStr + ", " + domainIdStr);

                            // The displayed organisation name comes from the included domain
                            // object, not from the role's own "name".
                            tvDomName.setText(objects.getParseObject("domain").getString("name"));
                            String addr1 = objects.getParseObject("domain").getString("address1");
                            String addr2 = objects.getParseObject("domain").getString("address2");
                            String city = objects.getParseObject("domain").getString("city");
                            String stateInitial = objects.getParseObject("domain").getString("stateInitial");
                            String zipCode = objects.getParseObject("domain").getString("zipCode");

                            // A null address line leaves that view unchanged.
                            if(addr1 != null)
                                tvDomAddr1.setText(addr1);
                            if(addr2 != null)
                                tvDomAddr2.setText(addr2);

                            // suffix is "city, state initial zip"
                            StringBuilder sb = new StringBuilder();
                            // For example, city "Springfield", state "IL" and zip 62701 give
                            // "Springfield, IL 62701". Without a city the text starts with ", IL".
                            // A missing or empty zip is left out.
                            if(city != null)
                                sb.append(city);
                            if(stateInitial != null)
                                sb.append(", " + stateInitial);
                            if(zipCode != null && !zipCode.isEmpty())
                                sb.append(" " + zipCode);
                            tvDomAddrSuffix.setText(sb.toString());

                            // The domain image is shown only when the file exists and its download
                            // returns bytes. Otherwise ivDomImg is hidden.
                            ParseFile image = objects.getParseObject("domain").getParseFile("image");
                            if(image != null) {
                                image.getDataInBackground(new GetDataCallback() {
                                    @Override
                                    public void done(byte[] bytes, ParseException e) {
                                        if (bytes != null) {
                                            BitmapFactory.Options myOptions = new BitmapFactory.Options();
                                            myOptions.inDither = true;
                                            myOptions.inScaled = false;
                                            myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                            myOptions.inPurgeable = true;

                                            Bitmap facePhoto = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                            // copy into a mutable bitmap
                                            Bitmap workingBitmap = Bitmap.createBitmap(facePhoto);
                                            Bitmap mutableBitmap = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);

                                            ivDomImg.setVisibility(View.VISIBLE);
                                            ivDomImg.setImageBitmap(mutableBitmap);

                                        } else
                                            ivDomImg.setVisibility(View.GONE);
                                    }
                                });
                            } else
                                ivDomImg.setVisibility(View.GONE);
                        }
                    }
                }
            });
            // close the progress dialog
            pDialog.dismiss();
        }
    }
}
