/*
 * Opens a dialog from the loc_add menu item to add a location. The dialog has a name field and a
 * control id field. Pressing OK looks up the ParseRole whose objectId is the domainId stored in
 * shared preferences. It then saves a pd_register object holding both texts, with an ACL that lets
 * only that role read and write it. The dialog is kept in m_add_loc so that every listener can
 * dismiss it.
 */
package com.quavarel.companion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.SaveCallback;

public class MngLoc extends Activity {
	/**
	 * builder.show() sets this field at the end of newLoc, before any listener can run.
	 */
	private AlertDialog m_add_loc = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_admin_trackers);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_mng_loc, menu);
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
			// The settings item is consumed and does nothing.
			return true;
		}
		
		switch(id) {
			case R.id.loc_add:
				newLoc();
				break;
		}

		// After opening the dialog, loc_add falls through to the default handling.
		return super.onOptionsItemSelected(item);
	}
	
	private void newLoc() {
		View layout = LayoutInflater.from(this).inflate(R.layout.d_add_loc, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setMessage("Add Location");
		
		final EditText etName = (EditText) layout.findViewById(R.id.editTextCommonName);
		final EditText etCid = (EditText) layout.findViewById(R.id.editTextControlId);	
		
		final Button bOk = (Button) layout.findViewById(R.id.buttonOk);
		final Button bCancel = (Button) layout.findViewById(R.id.buttonCanc);
		
		// The cancel listener handles back presses and taps outside the dialog.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				m_add_loc.dismiss();
				
			}
		});			
		
		bOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				// The stored domainId is used as the objectId of the role that owns the new
				// location.
				String domainId = SharedPrefUtil.getPref("domainId",v.getContext());
				ParseQuery<ParseRole> userQuery = ParseRole.getQuery();
				userQuery.whereEqualTo("objectId", domainId);
				userQuery.getFirstInBackground(new GetCallback<ParseRole>() {

					@Override
					public void done(ParseRole parseRole, ParseException e) {
						// If no role is found, a toast shows the error, nothing is saved, and the
						// dialog stays open.
						if (parseRole == null) {
							Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
							return;
						}
						final ParseObject pd_register = new ParseObject("pd_register");
						
						ParseACL acl = new ParseACL();
						// Only members of the role can read or change the record, because no
						// public access is granted.
						acl.setRoleReadAccess(parseRole, true);
						acl.setRoleWriteAccess(parseRole, true);
			
						// The texts are read when the role lookup returns, not when OK is pressed,
						// and they are not checked, so empty strings are saved as they are.
						pd_register.put("common", etName.getText().toString());
						pd_register.put("control_id" , etCid.getText().toString());
						pd_register.setACL(acl);
						pd_register.saveInBackground(new SaveCallback() {
							
							@Override
							public void done(ParseException e) {
								// The dialog is dismissed whether the save succeeds or fails; only
								// a success shows a toast.
								if (e == null) {
									Toast.makeText(getBaseContext(), "Location Saved", Toast.LENGTH_SHORT).show();
									m_add_loc.dismiss();
								} else {
									m_add_loc.dismiss();
								}									
							}
						});
					}
				});
			}
		});			
		
		bCancel.setOnClickListener( new View.OnClickListener() {
			/**
			 * The onClick method will be called if the user presses the
			 * 'Cancel' button in the add location dialog
			 */
			public void onClick(View v) {
				m_add_loc.dismiss();
			}
		});
		
		// show() builds and displays the dialog; the listeners above depend on this field being
		// set.
		m_add_loc = builder.show();	
		
	}
}
