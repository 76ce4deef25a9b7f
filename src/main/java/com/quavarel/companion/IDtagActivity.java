/*
 * Builds a black-and-white face badge from either a user's server-side profile picture or a camera
 * or gallery photo, and exports it with name, company and location text as a badge file that is
 * then uploaded to the selected user through Parse. Each picture source hands a bitmap to
 * m_Bitmapper via setPlainArray, after which refreshBWBitmap renders m_FaceBmp from the current
 * brightness and contrast sliders, so the sliders can redraw without reloading the picture. The
 * enableExport flag, rebuilt into the save menu item on each invalidateOptionsMenu, gates
 * exporting. Exporting needs a rendered face and a loaded user list, because the spinner position
 * selects the target user.
 */
package com.quavarel.companion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class IDtagActivity extends Activity {
	/* Defines */
    private static final String LOGTAG = "IDtagActivity.java";
    /**
     * Both the camera and the gallery intents use this request code, so both results arrive in the
     * same onActivityResult branch.
     */
    private static final int CAMERA_REQUEST = 1;
    /**
     * Bundle keys written by onSaveInstanceState and read by restoreInstanceState; each value must
     * be read under the same key it was written with.
     */
    private static final String BKEY_NAME 		= "com.tenacore.meshcandycompanion.name";
    private static final String BKEY_LASTNAME 	= "com.tenacore.meshcandycompanion.lastname";
    private static final String BKEY_COMPANY 	= "com.tenacore.meshcandycompanion.company";
    private static final String BKEY_LOCATION 	= "com.tenacore.meshcandycompanion.location";
    private static final String BKEY_BRIGHT 		= "com.tenacore.meshcandycompanion.bright";
    private static final String BKEY_CONTRAST 	= "com.tenacore.meshcandycompanion.contrast";
    private static final String BKEY_FACEBMP 		= "com.tenacore.meshcandycompanion.facebmp";
    private static final String BKEY_PLAINARRAY	= "com.tenacore.meshcandycompanion.plainarray";
    private static final String BKEY_PLAINDIMENSIONS	= "com.tenacore.meshcandycompanion.plaindimensions";
    /**
     * Face size of 128 wide by 160 tall, passed to makeEmptyFace and loadFace; several calls swap
     * the two to get a 160 by 128 image.
     */
    private static final int FACE_WIDTH	= 128;
    private static final int FACE_HEIGHT	= 160;
    private static final int IDTAG_WIDTH 	= 264;
    private static final int IDTAG_HEIGHT 	= 176;
    public static final String 	IDTAG_DIR		= "QuavaRel Companion";
    /**
     * Computed once when the class loads, from the external storage directory plus IDTAG_DIR; it
     * is also the directory handed to exportMCI.
     */
    public static final String 	IDTAG_ROOT	= Environment.getExternalStorageDirectory().toString() + "/" + IDTAG_DIR;
    /**
     * The camera writes its picture to this fixed file, so each capture overwrites the previous
     * one.
     */
    public static final String CAPTURE_PATH = IDTAG_ROOT + "/.capture.jpg";
    
    /* Attributes */
    private Context 	m_Context;
    private ImageView 	m_ViewImg;
    private EditText 	m_EditName;
    private EditText 	m_EditLastName;
    private EditText 	m_EditCompany;
    private EditText 	m_EditLocation;
    private TextView 	m_LabelName;
    private Button 		m_ButClear;
    private SeekBar		m_SeekBright;
    private SeekBar 	m_SeekContrast;
    private ImageView 	m_Rotate;
    private Typeface	m_TagFont;
    /**
     * Current black-and-white face, rebuilt by refreshBWBitmap; null means there is no face to
     * show or export.
     */
    private Bitmap		m_FaceBmp 		= null;
    /**
     * Colour picture kept at 160 wide by 128 tall alongside the black-and-white face.
     */
    private Bitmap		m_PortraitBmp 		= null;
    /**
     * Set from m_FaceBmp when save is chosen; the export dialog shows and exports this reference.
     */
    private Bitmap		m_IDtagBmp 		= null;
    private Uri 		m_CaptureUri;
    /**
     * Holds the pixel data of the last accepted picture, from which getBWBitmap renders a face for
     * any brightness and contrast.
     */
    private Bitmapper 	m_Bitmapper		= new Bitmapper();
    /**
     * True only after a face has been rendered from a new or restored picture; read by
     * onCreateOptionsMenu and by the save action.
     */
    private boolean		enableExport 	= false;
    private AlertDialog	m_ExportDialog	= null;
    private AlertDialog	m_ImagePicker	= null;
    private AlertDialog m_ImageSelected = null;
    /**
     * getUsers appends to these three lists in the same order, so index i in each refers to the
     * same user; list also backs the spinner adapter.
     */
    ArrayList<String> list = new ArrayList<String>();
    ArrayList<String> objectIds = new ArrayList<String>();
    ArrayList<ParseUser> pUsers = new ArrayList<ParseUser>();
    private Spinner spUsers;
    /**
     * Last spinner position, used as an index into pUsers when exporting and uploading; 0 until a
     * selection is made.
     */
    private int spPos;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idtag);
        Log.d(LOGTAG, "onCreate()");

        /* Init */
        m_Context 			= this;
        spUsers 			= (Spinner) findViewById(R.id.spinnerUsers);
        m_ViewImg 			= (ImageView) findViewById(R.id.imgView);
        m_ButClear			= (Button) findViewById(R.id.butClear);
        m_Rotate 			= (ImageView) findViewById(R.id.imageViewRotate);
        m_EditName			= (EditText) findViewById(R.id.editName);
        m_EditLastName 		= (EditText) findViewById(R.id.editLastName);
        m_EditCompany 		= (EditText) findViewById(R.id.editCompany);
        m_EditLocation 		= (EditText) findViewById(R.id.editLocation);
        m_SeekBright 		= (SeekBar) findViewById(R.id.seekBright);
        m_SeekContrast 		= (SeekBar) findViewById(R.id.seekContrast);
        
        // Only starts a background query; the spinner fills in later, when the results arrive.
        getUsers();
        m_SeekBright.setMax(100);
        m_SeekContrast.setMax(100);
        m_ViewImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        m_TagFont = Typeface.createFromAsset(getAssets(), "fonts/8bitoperator.ttf");
     
        
        // This branch runs before the slider listeners are attached below, so the setProgress
        // calls here do not trigger refreshBWBitmap.
        if (savedInstanceState != null)
        {
        	restoreInstanceState (savedInstanceState);
        }
        else
        {
	        // Both sliders start at 50, the midpoint of their 0 to 100 range.
	        m_SeekBright.setProgress(50);
	        m_SeekContrast.setProgress(50);
	        enableExport = false;
	        invalidateOptionsMenu();
	        showEmptyFace();
         }
        // Names the same file as CAPTURE_PATH, so if the activity is recreated while the camera is
        // open, the camera result can still fall back to this URI.
        File file = new File(IDTAG_ROOT, ".capture.jpg");
        m_CaptureUri = Uri.fromFile(file);
        /* Set spinner value */
        spUsers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				spPos = position;
				// Position indexes pUsers, which getUsers fills in step with the adapter's list,
				// so spinner position i is always user i. A user without a "profile" file, or
				// a picture that does not load, leaves the face as it is.
				ParseFile pFile = pUsers.get(position).getParseFile("profile");
				if (pFile == null)
					return;
	            // Stays empty if the download fails, so decoding gives null and the method returns
	            // at the null check below.
	            byte[] bytes = new byte[0];
				try {
					bytes = pFile.getData();
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
				BitmapFactory.Options myOptions = new BitmapFactory.Options();
				myOptions.inDither = true;
				myOptions.inScaled = false;
				myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
				myOptions.inPurgeable = true;
				/* Crop the profile picture and scale it to the face size */
				Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				if (picture == null)
					return;
				// Crops from the top-left corner at most 142 wide by 128 tall (a 100 by 300
				// picture gives a 100 by 128 crop), then scales the crop with filtering to 160
				// wide by 128 tall.
				Bitmap face = Bitmap.createScaledBitmap(Bitmap.createBitmap(picture,0,0,Math.min(142, picture.getWidth()),Math.min(128, picture.getHeight())),FACE_HEIGHT,FACE_WIDTH,true);
				if (face != null)
				{
					Log.d(LOGTAG, "onActivityResult() - Face bitmap w:" 
								+ face.getWidth() + " h:" + face.getHeight());
					m_PortraitBmp = face;
					// If the picture is rejected, nothing changes. Otherwise the face is rendered
					// with the current slider values, and export is enabled only when rendering
					// yields a bitmap.
					if (m_Bitmapper.setPlainArray(face))
					{
						if (refreshBWBitmap(m_SeekBright.getProgress(), m_SeekContrast.getProgress()))
						{
							enableExport = true;
						}
						invalidateOptionsMenu();
					}
				}
				

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        
        m_SeekBright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Redraws from the stored picture with the new brightness and the contrast
				// slider's current value; this also runs for changes made in code, since fromUser
				// is ignored.
				refreshBWBitmap(progress, m_SeekContrast.getProgress());
			}
		});
        
        m_SeekContrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Same as the brightness listener, with the roles of the two sliders swapped.
				refreshBWBitmap(m_SeekBright.getProgress(), progress);
			}
		});
        
        m_Rotate.setClickable(true);
        m_Rotate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rotation needs a rendered face; the rotated bitmap replaces m_FaceBmp.
				if (m_FaceBmp != null)
				{
					m_FaceBmp = m_Bitmapper.rotateFace(m_FaceBmp);
					m_ViewImg.setImageBitmap(m_FaceBmp);
					showFace();
				}
			}
		});
        
        m_ButClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // Shows the placeholder, drops both the face and the Bitmapper's picture, empties
		        // the text fields, and disables export until a new picture is loaded; the sliders
		        // keep their values.
		        showEmptyFace();
		         m_FaceBmp = null;
		         m_Bitmapper.setPlainArray(null);
		         m_EditName.setText("");
		         m_EditLastName.setText("");
		         m_EditCompany.setText("");
		         m_EditLocation.setText("");
		         enableExport = false;
		         invalidateOptionsMenu();
			}
		});
    }

    private void getUsers(){
    	// The adapter wraps list itself, so appending to list and calling notifyDataSetChanged is
    	// enough to update the spinner.
    	final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		spUsers.setAdapter(adapter);
		SharedPrefUtil.getPref("domainId", this);
		ParseQuery<ParseUser> query = ParseUser.getQuery();
		// Sorting by first name fixes the spinner order, and with it the meaning of each position
		// in pUsers.
		query.orderByAscending("firstname");
		
		query.findInBackground(new FindCallback<ParseUser>() {
			@Override
			public void done(List<ParseUser> parseUsers, ParseException e) {

				// On error nothing is added, so the spinner stays empty and the export OK button
				// returns without exporting.
				if (e == null) {
					for (int i = 0; i < parseUsers.size(); i++) {
						// A missing firstname or lastname shows up as the text "null" in the
						// label, through string concatenation.
						String name = parseUsers.get(i).getString("firstname")
								+ " " + parseUsers.get(i).getString("lastname");
						String id = parseUsers.get(i).getObjectId();
						list.add(name);
						objectIds.add(id);
						pUsers.add(parseUsers.get(i));
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
    }
    /**
     * Shows a dialog offering camera, gallery or cancel; each button dismisses the dialog and
     * clears m_ImagePicker.
     */
    private void imagePicker(){
    	
        Log.d(LOGTAG, "exportDialog");

        /* Inflate the dialog layout */
        LayoutInflater li = LayoutInflater.from(IDtagActivity.this);
        View layout = li.inflate(R.layout.d_choose_image, null);
        ImageButton bCamera = (ImageButton) layout.findViewById(R.id.imageButtonCamera);
        ImageButton bImageGallery = (ImageButton) layout.findViewById(R.id.imageButtonGallery);
        Button butCancel = (Button) layout.findViewById(R.id.buttonCanc);

        /* Create the dialog box */
        AlertDialog.Builder builder = new AlertDialog.Builder(IDtagActivity.this);
        builder.setView(layout);
        builder.setMessage("Select Image Source");
        m_ImagePicker = builder.show();
        builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				m_ImagePicker = null ;
			}
		});   
        bCamera.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//use standard intent to capture an image
				Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				//we will handle the returned data in onActivityResult
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				// The parent directories are created first so the camera can write the file; the
				// authority must match a FileProvider declared for the app.
				File file = new File(CAPTURE_PATH);
				file.getParentFile().mkdirs();
				m_CaptureUri = FileProvider.getUriForFile(IDtagActivity.this, "com.quavarel.companion.fileprovider", file);
				// The camera writes to m_CaptureUri, which the result reads when it has no data.
				captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, m_CaptureUri);
				// Lets the camera app write to the content URI it receives.
				captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				startActivityForResult(captureIntent, CAMERA_REQUEST);
				m_ImagePicker.dismiss();
				m_ImagePicker = null;
			}
		});
        
        bImageGallery.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The gallery result carries the chosen image's URI in data.getData().
				Intent pickPhoto = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(pickPhoto, CAMERA_REQUEST);
				m_ImagePicker.dismiss();
				m_ImagePicker = null;
			}
		});
        
        butCancel.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_ImagePicker.dismiss();
				m_ImagePicker = null;
			}
		});
    }
    
    private void showFace()
    {
    	m_ViewImg.setImageBitmap(m_FaceBmp);
    }
    
    private void showEmptyFace()
    {
		// Placeholder drawn from the portrait drawable at 128 by 160, shown whenever there is no
		// face.
		m_ViewImg.setImageBitmap(Bitmapper.makeEmptyFace(getResources().getDrawable(R.drawable.ic_portrait),FACE_WIDTH, FACE_HEIGHT));
    }
    
    /**
     * Restores the face first and sets export to match, then the text fields, the sliders, and
     * finally the Bitmapper's picture data.
     */
    private void restoreInstanceState (Bundle savedInstanceState) 
    {
    	Log.d(LOGTAG, "restoreInstanceState()");
    	
    	// A saved null face leads to the placeholder and disabled export.
    	m_FaceBmp = savedInstanceState.getParcelable(BKEY_FACEBMP);
    	if (m_FaceBmp != null)
    	{
    		showFace();
    		enableExport = true;
            invalidateOptionsMenu();
            
    	}
    	else
    	{
    		showEmptyFace();
	        enableExport = false;
	        invalidateOptionsMenu();
    	}
    	// Each text field is only overwritten when its key is present in the bundle.
    	String s = savedInstanceState.getString(BKEY_NAME);
    	if (s != null) m_EditName.setText(s);
    	s = savedInstanceState.getString(BKEY_LASTNAME);
    	if (s != null) m_EditLastName.setText(s);
    	s = savedInstanceState.getString(BKEY_COMPANY);
    	if (s != null) m_EditCompany.setText(s);
    	s = savedInstanceState.getString(BKEY_LOCATION);
    	if (s != null) m_EditLocation.setText(s);
    	// Missing slider values fall back to the midpoint 50.
    	m_SeekBright.setProgress(savedInstanceState.getInt(BKEY_BRIGHT, 50));
        m_SeekContrast.setProgress(savedInstanceState.getInt(BKEY_CONTRAST, 50));
        // Rebuilds the Bitmapper from the saved data and dimensions, so slider moves after a
        // restore redraw the face without the original picture.
        m_Bitmapper.setPlainArray (savedInstanceState.getShortArray(BKEY_PLAINARRAY), savedInstanceState.getIntArray(BKEY_PLAINDIMENSIONS));
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the rendered face, the texts and the slider values, plus the Bitmapper's data and
        // dimensions, which restoreInstanceState needs together.
        savedInstanceState.putParcelable(BKEY_FACEBMP, this.m_FaceBmp);
        savedInstanceState.putString(BKEY_NAME, this.m_EditName.getText().toString());
        savedInstanceState.putString(BKEY_LASTNAME, this.m_EditLastName.getText().toString());
        savedInstanceState.putString(BKEY_COMPANY, this.m_EditCompany.getText().toString());
        savedInstanceState.putString(BKEY_LOCATION, this.m_EditLocation.getText().toString());
        savedInstanceState.putInt(BKEY_BRIGHT, this.m_SeekBright.getProgress());
        savedInstanceState.putInt(BKEY_CONTRAST, this.m_SeekContrast.getProgress());
        savedInstanceState.putShortArray(BKEY_PLAINARRAY, this.m_Bitmapper.getPlainArray());
        savedInstanceState.putIntArray(BKEY_PLAINDIMENSIONS, this.m_Bitmapper.getPlainDimensions());
        super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_admin_trackers, menu);
        invalidateOptionsMenu();
        // The save item's enabled state and icon follow enableExport; each invalidateOptionsMenu
        // call elsewhere reruns this method to refresh it.
        if (!enableExport)
	        menu.findItem(R.id.menu_save).setEnabled(false).setIcon(R.drawable.ic_action_save_disable);
	    else
	    	menu.findItem(R.id.menu_save).setEnabled(true).setIcon(R.drawable.ic_action_save);
	    return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        invalidateOptionsMenu();
        switch (item.getItemId()) {
        case R.id.menu_image:
           imagePicker();
            break;    
        case R.id.menu_save:
            // Saving requires both the flag and a rendered face; the face reference is copied into
            // m_IDtagBmp before the dialog reads it.
            if ((enableExport) && (m_FaceBmp != null))
            {
                m_IDtagBmp = m_FaceBmp;
                exportDialog();
            }
            break;
        default:
            break;
        }
        invalidateOptionsMenu();                  
        return true;
    }
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request code 0 is handled like the camera branch below, except that it reads the URI
		// from data without a fallback.
		case 0:
			if (resultCode == RESULT_OK) {
				/* Get Image URI */
				Uri selectedImage = data.getData();
				// The same image is loaded twice: 128 by 160 as the source for the black-and-white
				// face, and 160 by 128 as the colour portrait.
				Bitmap bmp = Bitmapper.loadFace(null, getContentResolver(), selectedImage, FACE_WIDTH, FACE_HEIGHT);
				Bitmap bmpProPic = Bitmapper.loadFace(null, getContentResolver(), selectedImage, FACE_HEIGHT,FACE_WIDTH);
				if (bmp != null)
				{
					Log.d(LOGTAG, "onActivityResult() - Face bitmap w:" + bmp.getWidth() + " h:" + bmp.getHeight());
					m_PortraitBmp = bmpProPic;
					if (m_Bitmapper.setPlainArray(bmp))
					{
						if (refreshBWBitmap(m_SeekBright.getProgress(), m_SeekContrast.getProgress()))
						{
							enableExport = true;
						}
						invalidateOptionsMenu();
					}
				}
			}
			break;
		case CAMERA_REQUEST:
			if (resultCode == RESULT_OK) {
				/* Get Image URI */
				Uri selectedImage = data != null && data.getData() != null ? data.getData() : m_CaptureUri;
				Bitmap bmp = Bitmapper.loadFace(null, getContentResolver(), selectedImage, FACE_WIDTH, FACE_HEIGHT);
				Bitmap bmpProPic = Bitmapper.loadFace(null, getContentResolver(), selectedImage, FACE_HEIGHT,FACE_WIDTH);
				if (bmp != null)
				{
					Log.d(LOGTAG, "onActivityResult() - Face bitmap w:" + bmp.getWidth() + " h:" + bmp.getHeight());
					m_PortraitBmp = bmpProPic;
					if (m_Bitmapper.setPlainArray(bmp))
					{
						if (refreshBWBitmap(m_SeekBright.getProgress(), m_SeekContrast.getProgress()))
						{
							enableExport = true;
						}
						invalidateOptionsMenu();
					}
				}
				
			}
			break;
		}
	}
    
    /**
     * Returns true when getBWBitmap produced a bitmap. On null, m_FaceBmp becomes null but the
     * view keeps its last image, and the save action then refuses to export.
     */
    private boolean refreshBWBitmap(int bright, int contrast)
    {
    	boolean ret = false;
    	
    	m_FaceBmp = m_Bitmapper.getBWBitmap(bright, contrast);
		if (m_FaceBmp != null)
		{
			showFace();
			ret = true;
		}
		return ret;
    }
    
    /**
     * Shows m_IDtagBmp in a dialog; OK exports and uploads it, Cancel just closes the dialog.
     */
    private void exportDialog()
    {
        Log.d(LOGTAG, "exportDialog");

        /* Inflate the dialog layout */
        LayoutInflater li = LayoutInflater.from(m_Context);
        View layout = li.inflate(R.layout.dialog_export, null);
        ImageView exportView = (ImageView) layout.findViewById(R.id.exportView);
        Button butOK = (Button) layout.findViewById(R.id.butOK);
        Button butCancel = (Button) layout.findViewById(R.id.butCancel);

        /* Create the dialog box */
        AlertDialog.Builder builder = new AlertDialog.Builder(m_Context);
        builder.setView(layout);
        builder.setMessage(getResources().getString(R.string.export_title));
        exportView.setImageBitmap(m_IDtagBmp);
        m_ExportDialog = builder.show();
        builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				m_ExportDialog = null;
			}
		});   
        /* Setup the buttons */
        butOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(LOGTAG, "OK listener");
				// The export is tied to whichever user is selected in the spinner at OK time, so
				// nothing is exported before the users have loaded.
				if (pUsers.isEmpty())
					return;
				// Passes the four text fields, the current time in milliseconds as a string,
				// IDTAG_ROOT, the content resolver, and the selected user's objectId; returns
				// whether the export succeeded.
				boolean ret = Bitmapper.exportMCI(m_IDtagBmp, m_EditName.getText().toString(), m_EditLastName.getText().toString(), m_EditCompany.getText().toString(), m_EditLocation.getText().toString(), 
						System.currentTimeMillis() + "", IDTAG_ROOT, getContentResolver(), pUsers.get(spPos).getObjectId());
				
				if (!ret)
					Log.w(LOGTAG, "OK listener - exportMCI failed");
				m_ExportDialog.dismiss();
				m_ExportDialog = null;
				// This toast reports only the local export; the upload reports separately, with
				// "Tag Saved", when it succeeds.
				Toast.makeText(getApplicationContext(), (ret ? getResources().getString(R.string.export_done) : getResources().getString(R.string.export_failed)), 
						Toast.LENGTH_SHORT).show();
				if(ret){
					Log.d("parsefile","preparing to send");
					// The upload starts only after a successful export. The query's returned user
					// and error are not read; the file goes to the user in pUsers at spPos, read
					// when the callback runs.
					final ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
					userQuery.whereEqualTo("object", pUsers.get(spPos).getObjectId());
					userQuery.getFirstInBackground(new GetCallback<ParseUser>() {
						
						@Override
						public void done(ParseUser pUser, ParseException error) {
							Log.d("parsefile","sending..");
							// The file read back for upload lives under "QuavaRel", not
							// IDTAG_ROOT ("QuavaRel Companion"), which is the directory passed to
							// exportMCI. Both paths must name the file exportMCI actually writes.
							String FILE = Environment.getExternalStorageDirectory()+File.separator + "QuavaRel";
					        // The uploaded bytes come from this fixed badge.MCI path.
					        String filePath = FILE+"/badge.MCI";
					        File fileIn = new File(filePath);
					        Uri u = Uri.fromFile(fileIn);
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							try {
								// If the file cannot be opened or read, nothing is uploaded. The
								// stream is never closed.
								FileInputStream fis = new FileInputStream(new File(u.getPath()));
								byte[] buf = new byte[1024];
								int n;
							    // Copies the file in 1024-byte chunks until read returns -1 at end
							    // of file.
							    while (-1 != (n = fis.read(buf)))
							    	baos.write(buf, 0, n);
							} catch (Exception e) {
							
								e.printStackTrace();
								return;
							}
							byte[] bbytes = baos.toByteArray();

							// Wraps the file bytes as image.mci under the user's "image" field.
							// saveInBackground uploads it, and a failed save shows nothing.
							ParseFile file = new ParseFile("image.mci", bbytes);
							pUsers.get(spPos).put("image", file);
							pUsers.get(spPos).saveInBackground(new SaveCallback() {
								
								@Override
								public void done(ParseException e) {
									if(e == null){
										Log.d("parsefile","sent!");
										Toast.makeText(getApplicationContext(), "Tag Saved", Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					});
				}
				
			}
		});
        butCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_ExportDialog.dismiss();
				m_ExportDialog = null;
			}
		});
    }

    
    /**
     * Reads the stream in 1024-byte chunks until read returns -1, then returns all the bytes in
     * order; an empty stream gives an empty array. IOException propagates, and the stream is left
     * for the caller to close.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
            // this dynamically extends to take the bytes you read
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
     
            // this is storage overwritten on each iteration with bytes
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
     
            // we need to know how may bytes were read to write them to the byteBuffer
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
     
            // and then we can return your byte array.
            return byteBuffer.toByteArray();
    }
}
