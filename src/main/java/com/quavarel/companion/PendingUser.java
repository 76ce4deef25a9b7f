/*
 * Screen for a logged-in user who has no domain yet. On start it ties this device's installation
 * to the user and shows any pending join request. Its two dialogs either send a join Request for
 * an existing domain or create a new domain. A domain is identified by a `ParseRole` named with
 * the upper-cased short name. Creation runs a chain of saves: Domain, then the user's admin flag,
 * then the Role, then the user's domain pointer. Each save starts only from the previous one's
 * success callback, and success opens `MainActivity`. `m_domainDialog` holds whichever dialog is
 * open so the callbacks can dismiss it.
 */
package com.quavarel.companion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.TimeZone;

/**
 * The activity of pending user
 */
public class PendingUser extends Activity {

	/**
	 * Set by `builder.show()` in both dialog methods. Callbacks dismiss whatever dialog this field
	 * holds when they run.
	 */
	private AlertDialog m_domainDialog = null;

	TextView tvStatus;
	
	Button bCreate, bJoin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pending_user);
		
		//register Installation
        ParseInstallation installation = ParseInstallation
                .getCurrentInstallation();
        // Stores the current user on this device's installation record; the save is not waited
        // for.
        installation.put("user", ParseUser.getCurrentUser());
		installation.saveInBackground();
		
		tvStatus = (TextView) findViewById(R.id.textViewStatusNew);
		
		bCreate = (Button) findViewById(R.id.buttonCreateDomain);
		bJoin = (Button) findViewById(R.id.buttonJoinDomain);
		
		// The status query is asynchronous, so the button listeners below are attached before its
		// result arrives.
		checkStatus();
		
		
		bCreate.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				createDomain();
				
			}
			
		});
		
		bJoin.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				joinDomain();
				
			}
			
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_pending_user, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_log_out:
			// The session is ended first. The saved login and autologin are cleared only after the
			// installation save succeeds; on failure the error is only logged and this screen
			// stays.
			ParseUser.logOut();

            //remove user from installations
            ParseInstallation.getCurrentInstallation().remove("user");
            ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {

                    if (e == null) {
                        Log.d("instId",
                                "deleted Installation");

                        //Reset Logins
                        SettingsActivity.putPref("username", "string", "", getApplicationContext());
                        SettingsActivity.putPref("password", "string", "", getApplicationContext());

                        //Reset AutoLogins
                        SettingsActivity.putPref("autologin", "boolean", false, getApplicationContext());

                        Intent intent2 = new Intent(PendingUser.this,
                                LoginActivity.class);
                        // Clearing the task keeps Back from returning to this screen after logout.
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        startActivity(intent2);
                    } else {
                        Log.w("logout", e.getMessage());
                    }
                }
            });
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Fetches the first Request for the current user. `include("domain")` loads the domain with
	 * it, so its name can be read without another fetch. On any error, including no request, the
	 * status text is left unchanged.
	 */
	private void checkStatus(){
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Request");
		query.whereEqualTo("user", ParseUser.getCurrentUser());
		query.include("domain");
		
		query.getFirstInBackground(new GetCallback<ParseObject>() {

			@Override
			public void done(ParseObject parseObject, ParseException e) {
				if(e==null){
					tvStatus.setText("Your request to " + parseObject.getParseObject("domain").getString("name") + " is still pending.");
				}
				
			}
			
		});
		
	}
	
	//Sends a join request if the entered domain exists
	private void joinDomain() {
		
		View layout = LayoutInflater.from(this).inflate(R.layout.d_join, null);

		AlertDialog.Builder builder= new AlertDialog.Builder(this);

		builder.setView(layout);
		builder.setMessage("Join Domain");
		
		// In this layout the button with id `buttonCncl` submits and `buttonC` cancels.
		Button bCreate = (Button) layout.findViewById(R.id.buttonCncl);
		Button bCancel = (Button) layout.findViewById(R.id.buttonC);
		
		final EditText etDt = (EditText) layout.findViewById(R.id.editTextUser);

		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {

				m_domainDialog.dismiss();

			}
		});

		bCreate.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ParseQuery<ParseRole> queryRole = ParseRole.getQuery();
				// The typed name is upper-cased, matching how `createDomain` names roles: "lab"
				// finds role "LAB".
				queryRole.whereEqualTo("name", etDt.getText().toString().toUpperCase());
				Log.d("LoginParse", "checking if " + etDt.getText().toString().toUpperCase() + " exists.");
				queryRole.getFirstInBackground(new GetCallback<ParseRole>() {
					@Override
					public void done(ParseRole object, ParseException e) {

						// Only acts when a role was found. With no match nothing happens, and the
						// dialog stays open without a message.
						if(object!=null) //Domain exist
						{
							ParseObject request = new ParseObject("Request");
							request.put("user", ParseUser.getCurrentUser());
							request.put("domain", object);
							
							// Members of the domain's role may read and write the request, and the
							// requester may only read it. Public reads are off.
							ParseACL roleACL = new ParseACL();
							roleACL.setRoleReadAccess(object, true);
							roleACL.setRoleWriteAccess(object, true);
							roleACL.setReadAccess(ParseUser.getCurrentUser(), true);
							roleACL.setPublicReadAccess(false);
							
							request.setACL(roleACL);
							
							Log.d("LoginParse",object.getClassName()+", "+ object.getObjectId()  );
							
							request.saveInBackground(new SaveCallback(){

								@Override
								public void done(ParseException e) {
									Toast.makeText(getBaseContext(), "Requesting Domain Access to " + etDt.getText().toString().toUpperCase(), Toast.LENGTH_LONG).show();
									m_domainDialog.dismiss();
									// Re-running the status query shows the new pending request in
									// `tvStatus`.
									checkStatus();
									
								}
								
							});

						}

					}
				});

			}
		});

		bCancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				m_domainDialog.dismiss();
			}
		});

		// `show()` returns the dialog, stored here before any button in it can be tapped.
		m_domainDialog = builder.show();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void createDomain() {
		View layout = LayoutInflater.from(this).inflate(R.layout.d_create_dom, null);

		AlertDialog.Builder builder= new AlertDialog.Builder(this);

		builder.setView(layout);
		builder.setMessage("Create Domain");
		
		Button bCreate = (Button) layout.findViewById(R.id.buttonCncl);
		Button bCancel = (Button) layout.findViewById(R.id.buttonC);
		
		final EditText etDt = (EditText) layout.findViewById(R.id.editTextUser);
		final EditText etFull = (EditText) layout.findViewById(R.id.editTextDomainFull);
		final EditText etAddr1 = (EditText) layout.findViewById(R.id.editTextAddr1);
		final EditText etAddr2 = (EditText) layout.findViewById(R.id.editTextAddr2);
		final EditText etCity = (EditText) layout.findViewById(R.id.editTextCity);
		final EditText etZip = (EditText) layout.findViewById(R.id.editTextZip);
		final EditText etState = (EditText) layout.findViewById(R.id.editTextState);
		
		// Relabels the shared `buttonCncl` button, which also serves as submit in the join layout.
		bCreate.setText("Create Domain");

		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {

				m_domainDialog.dismiss();

			}
		});

		bCreate.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				ParseQuery<ParseRole> queryRole = ParseRole.getQuery();
				queryRole.whereEqualTo("name", etDt.getText().toString().toUpperCase());
				Log.d("LoginParse", "checking if " + etDt.getText().toString().toUpperCase() + " exists.");
				queryRole.getFirstInBackground(new GetCallback<ParseRole>() {
					@Override
					public void done(ParseRole object, ParseException e) {

						//Create new domain if domain does not exist
						if(e!=null){
							Log.w("LoginParse", e.getMessage());
						}
						
						if(object==null) //Domain does not exist
						{
							Log.d("LoginParse", "creating..");
							// The Domain stores the full name and address from the dialog plus the
							// device's default time-zone id. The short code goes only into the
							// Role name.
							final ParseObject domain = new ParseObject("Domain");
							domain.put("name", etFull.getText().toString());
							domain.put("address1", etAddr1.getText().toString());
							domain.put("address2", etAddr2.getText().toString());
							domain.put("city", etCity.getText().toString());
							domain.put("stateInitial", etState.getText().toString());
							domain.put("zipCode", etZip.getText().toString());
							domain.put("time_zone", TimeZone.getDefault().getID());
							
							ParseACL roleACL = new ParseACL();
							roleACL.setPublicReadAccess(true);

							domain.setACL(roleACL);
							domain.saveInBackground(new SaveCallback(){

								@Override
								public void done(ParseException e) {

									if(e==null){
										
										//Set current user as domain admin
										ParseUser.getCurrentUser().put("isAdmin", true);
										ParseUser.getCurrentUser().saveInBackground(new SaveCallback(){

											@Override
											public void done(ParseException e) {
												if(e!=null){
													Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
													Log.w("admin", e.getMessage());
												}
												else{
											
										
										//Create new Role for newly made domain
										final ParseRole role = new ParseRole(etDt.getText().toString().toUpperCase());
										ParseACL acl = new ParseACL();
										acl.setPublicReadAccess(true);

										//Add current user to Role
										ParseRelation<ParseObject> relation = role.getRelation("users");
										// The creator becomes the role's first member, the member
										// set the join request ACL grants access to.
										relation.add(ParseUser.getCurrentUser());

										role.put("domain", domain);
										role.put("timeZone", TimeZone.getDefault().getID());

										role.setACL(acl);
										
										role.saveInBackground(new SaveCallback(){

											@Override
											public void done(ParseException e) {
												if(e==null){
													
													//put a role to current user
													ParseUser.getCurrentUser().put("domain", role);
													
											    	ParseUser.getCurrentUser().saveInBackground(new SaveCallback(){

														@Override
														public void done(ParseException e) {
															// On failure the dialog stays open with the error
															// shown.
															if (e != null) {
																Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
																return;
															}
															Toast.makeText(getBaseContext(), "Domain Creation Successful", Toast.LENGTH_LONG).show();
															m_domainDialog.dismiss();
															
															Intent intent = new Intent(PendingUser.this, MainActivity.class);
															// Clearing the task keeps Back from returning to the
															// pending screen after the domain is created.
															intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
															startActivity(intent);
															
														}
											    		
											    	});
													
												}else{
													// A failure here or at an earlier step stops the
													// chain. Objects saved by earlier steps stay saved.
													Log.w("LoginParse", e.getMessage());
												}
											}
											
										});
												}
											}
											
										});
										

									}else{
										Log.w("LoginParse", e.getMessage());
									}
								}

							});


						}

					}
				});

			}
		});

		bCancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				m_domainDialog.dismiss();
			}
		});

		m_domainDialog = builder.show();
	}
	
}
