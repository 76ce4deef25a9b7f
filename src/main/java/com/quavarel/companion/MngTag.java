/*
 * Opens a dialog from the tracker_add menu item to add a tag with an optional image. The image
 * button starts a gallery pick. onActivityResult turns the picked image into tagBmp and shows it
 * on bImg. Pressing OK looks up the ParseRole for the stored domainId. It then saves a
 * tag_register object holding the texts, the role and, if present, the image as a PNG file, with
 * an ACL limited to that role. tagBmp and bImg are shared between the dialog's listeners and
 * onActivityResult: newTag clears tagBmp, and closing the dialog clears bImg.
 */
package com.quavarel.companion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;

public class MngTag extends Activity {
	/**
	 * tagBmp is set by onActivityResult, cleared by newTag and read when the tag is saved.
	 */
	Bitmap tagBmp;
	private AlertDialog m_add_tag = null;
	/**
	 * This is the request code for the gallery pick started in newTag; onActivityResult matches on
	 * it.
	 */
	private static final int CAMERA_REQUEST = 1;
	/**
	 * bImg is non-null only while an add-tag dialog is open.
	 */
	ImageButton bImg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mng_tag);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_mng_tag, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}
		
		switch(id) {
			case R.id.tracker_add:
				newTag();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case CAMERA_REQUEST:
			if(resultCode == Activity.RESULT_OK) {
				Uri selectedImage = data.getData();
				// The loader gets the picked Uri and a 320 by 320 size; if it returns null, the
				// previous tagBmp is kept.
				Bitmap bmp = Bitmapper.loadFace(null, getContentResolver(), selectedImage, 320, 320);
				if (bmp != null) {
					Log.d("bmpGet", "onActivityResult() - Face bitmap w:" + bmp.getWidth() + " h:" + bmp.getHeight());
					tagBmp = bmp;
				// When the dialog has already closed, bImg is null, so the bitmap is kept in
				// tagBmp but not shown.
				if(bImg != null) {					
					if (tagBmp != null) {
							bImg.setImageBitmap(tagBmp);
						}
					}
				}	
			}			
		}
	}	

	private void newTag() {
		// A new tag starts without the previous tag's image.
		tagBmp = null;
		View layout = LayoutInflater.from(this).inflate(R.layout.d_add_tag, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setMessage("Add Tag");
		
		final EditText etName = (EditText) layout.findViewById(R.id.editTextCommonName);
		final EditText etCid = (EditText) layout.findViewById(R.id.editTextControlId);	
		
		final Button bOk = (Button) layout.findViewById(R.id.buttonOk);
		final Button bCancel = (Button) layout.findViewById(R.id.buttonCanc);
		// The button is kept in a field so that onActivityResult can show the picked image on it.
		bImg = (ImageButton) layout.findViewById(R.id.imageButtonTagImg);
		
		bImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);       
		        // The picked image comes back through onActivityResult under CAMERA_REQUEST.
		        startActivityForResult(pickPhoto , CAMERA_REQUEST);
			}
		});			
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				m_add_tag.dismiss();
				bImg= null;
			}
		});			
		
		bOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				// The check passes if either field has text; for example, an empty name with
				// control id "A1" is saved. If both fields are empty, nothing happens and the
				// dialog stays open.
				if (!etName.getText().toString().isEmpty() || !etCid.getText().toString().isEmpty()) {
					String domainId = SharedPrefUtil.getPref("domainId",v.getContext());
					ParseQuery<ParseRole> userQuery = ParseRole.getQuery();
					userQuery.whereEqualTo("objectId", domainId);
					userQuery.getFirstInBackground(new GetCallback<ParseRole>() {
						
						@Override
						public void done(ParseRole parseRole, ParseException e) {
							if (parseRole == null) {
								Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
								return;
							}
							final ParseObject tag_register = new ParseObject("tag_register");
							
							ParseACL acl = new ParseACL();
							acl.setRoleReadAccess(parseRole, true);
							acl.setRoleWriteAccess(parseRole, true);
							
							tag_register.put("common", etName.getText().toString());
							tag_register.put("control_id" , etCid.getText().toString());
							// Besides setting the ACL, the role is also stored on the tag as its
							// domain.
							tag_register.put("domain", parseRole);
							if (tagBmp != null) {
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								// PNG is lossless, so the quality value of 100 has no effect; the
								// bytes are uploaded as a file named image.png.
								tagBmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
								byte[] byteArray = stream.toByteArray();
								ParseFile file = new ParseFile("image.png", byteArray);
								tag_register.put("image",file);
							}
							
							tag_register.setACL(acl);
							tag_register.saveInBackground(new SaveCallback() {
								
								@Override
								public void done(ParseException e) {
									// Both outcomes clear bImg and close the dialog; only a
									// success shows a toast.
									if (e == null) {
										Toast.makeText(getBaseContext(), "Tag Saved", Toast.LENGTH_SHORT).show();
										bImg= null;
										m_add_tag.dismiss();
									} else {
										bImg= null;
										m_add_tag.dismiss();
									}									
								}
							});
						}
					});
				}
			}
		});			
		
		bCancel.setOnClickListener( new View.OnClickListener() {
			/**
			 * The onClick method will be called if the user presses the
			 * 'Cancel' button in the add tag dialog
			 */
			public void onClick(View v) {
				m_add_tag.dismiss();
				bImg= null;
			}
		});

		// The listeners above dismiss the dialog through this field, so it must be set before any
		// of them runs.
		m_add_tag = builder.show();
	}
}
