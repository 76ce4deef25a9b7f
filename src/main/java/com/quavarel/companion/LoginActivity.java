/*
 * Drives the sign-in and sign-up screen against Parse. On start it signs out any Parse session,
 * fills the form from stored preferences and, when auto-login is stored as on, calls login() at
 * once. login() validates the fields, logs in in the background, then looks up a role containing
 * the user: with no role it opens PendingUser, with one it links the installation to the user,
 * saves credentials and the auto-login choice, and opens MainActivity. The sign-up button first
 * reveals the extra fields and, on the next press, creates the account and routes by role the same
 * way.
 */
package com.quavarel.companion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SignUpCallback;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The LoginActivity is the initial entry point for a User to input credentials
 * that will be used to authenticate the User with Parse. The user is able to
 * log in or simply sign up and be added as a PendingUser.
 * 
 */
public class LoginActivity extends Activity {

	private EditText emailView;
	private EditText passwordView;
	private EditText usernameView;
	private Button bLogin;
	private Button bCancel;
	private Button bSignup;
	private EditText firstname;
	private EditText lastname;
	private TextView resetPasswordView;
	private CheckBox checkAutoLogin;
	private LinearLayout signupLayout;
	/**
	 * Taken from the "intentCode" extra and forwarded to MainActivity after a role-holding login;
	 * it stays 0 when there are no extras, and getInt also returns 0 when the key is missing.
	 */
	private int intentCode = 0;

	/**
	 * When the view is created, the login screen is displayed that allows the
	 * User to enter credentials.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ParseAnalytics.trackAppOpened(getIntent());
		setContentView(R.layout.activity_login);

		signupLayout = (LinearLayout) findViewById(R.id.sign_up);
		// The sign-up fields start hidden; the sign-up button's first press shows them.
		signupLayout.setVisibility(View.GONE);

		emailView = (EditText) findViewById(R.id.email);

		usernameView = (EditText) findViewById(R.id.username);

		passwordView = (EditText) findViewById(R.id.password);

		bLogin = (Button) findViewById(R.id.sign_in_button);

		bSignup = (Button) findViewById(R.id.sign_up_button);

		bCancel = (Button) findViewById(R.id.cancel);

		firstname = (EditText) findViewById(R.id.firstname);
		lastname = (EditText) findViewById(R.id.lastname);

		resetPasswordView = (TextView) findViewById(R.id.textViewResetPassword);

		checkAutoLogin = (CheckBox) findViewById(R.id.checkBoxAutoLogin);

		// Any current Parse user is logged out before the form is used, so the session used
		// afterwards comes from login() or sign-up on this screen.
		ParseUser.logOut();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null)
			intentCode = bundle.getInt("intentCode");

		String username = (String) SettingsActivity.getPref("username",
				"string", getApplicationContext());
		String password = (String) SettingsActivity.getPref("password",
				"string", getApplicationContext());

		usernameView.setText(username);
		passwordView.setText(password);
		Boolean checkLogin = (Boolean) SettingsActivity.getPref("autologin",
				"boolean", getApplicationContext());

		// Auto-login runs only when the stored flag is true and both stored credentials are
		// non-null, and login() still rejects blank fields. It starts before the listeners below
		// are attached, but its result arrives later through Parse callbacks.
		if (checkLogin) {
			if (username != null && password != null) {
				checkAutoLogin.setChecked(true);

				login();
			}
		}

		bLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				login();
			}
		});

		resetPasswordView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				AlertDialog.Builder alert = new AlertDialog.Builder(
						LoginActivity.this);

				alert.setTitle("Request Password Reset");
				alert.setMessage("Please enter your email address.");

				final EditText input = new EditText(LoginActivity.this);

				input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

				alert.setView(input);

				alert.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								final String value = input.getText()
										.toString();

								// The only check is for an "@"; any text containing one is sent as
								// a password reset request, and the outcome is shown as a toast
								// with the address or the exception text.
								if (!input.getText().toString().contains("@")) {
									Toast.makeText(LoginActivity.this,
											"Please enter a valid email address",
											Toast.LENGTH_SHORT).show();

								} else {

									ParseUser
											.requestPasswordResetInBackground(
													value,
													new RequestPasswordResetCallback() {

														@Override
														public void done(
																ParseException ex) {

															if (ex == null) {

																Toast.makeText(
																		LoginActivity.this,
																		"Password reset request sent to "
																				+ value,
																		Toast.LENGTH_SHORT)
																		.show();

															} else {
																Toast.makeText(
																		LoginActivity.this,
																		ex.toString(),
																		Toast.LENGTH_SHORT)
																		.show();
															}

														}
													});
								}
							}
						});

				alert.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});

				alert.show();

				// This runs right after the dialog is shown, not after it closes, so with a blank
				// username field a hint toast appears alongside the dialog.
				if (isEmpty(usernameView)) {

					Toast.makeText(LoginActivity.this,
							"Please enter your User Name", Toast.LENGTH_SHORT)
							.show();

				}

			}
		});

		usernameView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() != 0) {
					// The pattern accepts one or more ASCII letters or digits, so "user42" passes
					// while "user_42" fails and disables both buttons until the text is changed.
					// An empty field re-enables them, leaving blank input to the submit-time
					// checks.
					Pattern pattern = Pattern.compile("^([A-Za-z]|[0-9])+$");

					Matcher matcher = pattern.matcher(s);

					if (!matcher.find()) {
						usernameView
								.setError("Username contains invalid characters");

						bSignup.setEnabled(false);
						bLogin.setEnabled(false);

					} else {
						bSignup.setEnabled(true);
						bLogin.setEnabled(true);
					}

				} else {
					bSignup.setEnabled(true);
					bLogin.setEnabled(true);
				}

			}
		});

		bCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				signupLayout.setVisibility(View.GONE);

			}
		});

		bSignup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Visibility decides the action: when the sign-up fields are showing, this press
				// submits, and when they are hidden the check at the end only reveals them. The
				// submit branch leaves visibility unchanged, so one press never both submits and
				// reveals.
				if (signupLayout.getVisibility() == View.VISIBLE) {
					StringBuilder validationErrorMessage = new StringBuilder(
							"Please ");
					boolean validationError = false;

					// The messages combine, so both fields blank gives "Please enter a username,
					// and enter a password." and only the password blank gives "Please enter a
					// password."
					if (isEmpty(usernameView)) {
						validationError = true;
						usernameView.setError("");

						validationErrorMessage.append("enter a username");
					}
					if (isEmpty(passwordView)) {
						if (validationError) {
							passwordView.setError("");
							validationErrorMessage.append(", and ");
						}
						validationError = true;

						validationErrorMessage.append("enter a password");
					}

					validationErrorMessage.append(".");
					if (validationError) {
						Toast.makeText(LoginActivity.this,
								validationErrorMessage.toString(),
								Toast.LENGTH_LONG).show();

						return;
					}

					final ProgressDialog dlg = new ProgressDialog(
							LoginActivity.this);
					dlg.setTitle("Please wait.");
					dlg.setMessage("Signing up.  Please wait.");
					dlg.show();
					ParseUser user = new ParseUser();

					// The username is lowercased before sign-up, login and storage, so "Alice" and
					// "alice" name the same account.
					user.setUsername(usernameView.getText().toString()
							.toLowerCase());

					user.setPassword(passwordView.getText().toString());

					// Email is set only when typed; firstname and lastname are stored as custom
					// user fields even when empty.
					if (!emailView.getText().toString().isEmpty()) {
						user.setEmail(emailView.getText().toString());

					}

					user.put("firstname", firstname.getText().toString());
					user.put("lastname", lastname.getText().toString());

					user.signUpInBackground(new SignUpCallback() {

						@Override
						public void done(ParseException error) {

							if (error != null) {
								Log.w("signup", error.getMessage());

								int e = error.getCode();
								// The Parse error code is turned into display text by
								// ParseUtils.errorMessage.
								String errorStr = ParseUtils.errorMessage(e);

								Toast.makeText(LoginActivity.this, errorStr,
										Toast.LENGTH_LONG).show();
							} else {

								// Finds the first role whose "users" field holds the new user;
								// whether one exists decides between MainActivity and PendingUser.
								ParseQuery<ParseRole> role = ParseRole
										.getQuery();
								role.whereEqualTo("users",
										ParseUser.getCurrentUser());
								role.getFirstInBackground(new GetCallback<ParseRole>() {

									@Override
									public void done(ParseRole role,
											ParseException error) {
										// The installation is linked to the user before the role
										// check, so both routes save it.
										ParseInstallation installation = ParseInstallation
												.getCurrentInstallation();
										installation.put("user",
												ParseUser.getCurrentUser());
										installation.saveInBackground();

										if (role != null) {
											SettingsActivity.putPref(
													"username",
													"string",
													usernameView.getText()
															.toString()
															.toLowerCase(),
													getApplicationContext());
											SettingsActivity.putPref(
													"password",
													"string",
													passwordView.getText()
															.toString(),
													getApplicationContext());

											SettingsActivity
													.putPref("email",
															"string",
															emailView
																	.getText()
																	.toString(),
															getApplicationContext());

											Intent intent = new Intent(
													LoginActivity.this,
													MainActivity.class);

											// NEW_TASK together with CLEAR_TASK replaces the whole
											// task, so Back from the next screen does not return
											// to this login screen.
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_CLEAR_TASK);
											startActivity(intent);

										} else {
											SettingsActivity.putPref(
													"username",
													"string",
													usernameView.getText()
															.toString()
															.toLowerCase(),
													getApplicationContext());
											SettingsActivity.putPref(
													"password",
													"string",
													passwordView.getText()
															.toString(),
													getApplicationContext());
											SettingsActivity
													.putPref("email",
															"string",
															emailView
																	.getText()
																	.toString(),
															getApplicationContext());

											Intent intent = new Intent(
													LoginActivity.this,
													PendingUser.class);
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_CLEAR_TASK);
											startActivity(intent);

										}
									}

								});

							}
						}
					});
					// This runs as soon as the background sign-up has been started, before its
					// callback; the callbacks above do not touch dlg.
					dlg.dismiss();
				}

				if (signupLayout.getVisibility() == View.GONE) {
					signupLayout.setVisibility(View.VISIBLE);

				}

			}

		});

	}

	/**
	 * The text is trimmed first, so whitespace-only input counts as empty.
	 */
	private boolean isEmpty(EditText etText) {
		return etText.getText().toString().trim().length() <= 0;
	}

	/**
	 * Entry point for user to log in to the application. The user supplies a
	 * username and password and is directed to the MainActivity screen upon
	 * success.
	 * 
	 */
	public void login() {
		// Uses the same message building as sign-up and returns before any network call when a
		// field is blank.
		StringBuilder validationErrorMessage = new StringBuilder("Please ");
		boolean validationError = false;

		if (isEmpty(usernameView)) {
			validationError = true;
			validationErrorMessage.append("enter a username");

		}
		if (isEmpty(passwordView)) {
			if (validationError) {
				validationErrorMessage.append(", and ");

			}
			validationError = true;
			validationErrorMessage.append("enter a password");

		}

		validationErrorMessage.append(".");
		if (validationError) {
			Toast.makeText(LoginActivity.this,
					validationErrorMessage.toString(), Toast.LENGTH_LONG)
					.show();

			return;

		}

		final ProgressDialog dlg = new ProgressDialog(LoginActivity.this);
		dlg.setTitle("Please wait.");
		dlg.setMessage("Logging in.  Please wait.");
		dlg.show();

		// The username is lowercased to match how sign-up stored it; the dialog is dismissed
		// inside the callback whether login fails or succeeds.
		ParseUser.logInInBackground(usernameView.getText().toString()
				.toLowerCase(), passwordView.getText().toString(),
				new LogInCallback() {

					@Override
					public void done(ParseUser user, ParseException error) {
						dlg.dismiss();
						if (error != null) {
							int e = error.getCode();

							Log.e("Login", error.getMessage());

							String errorStr = ParseUtils.errorMessage(e);

							Toast.makeText(LoginActivity.this, errorStr,
									Toast.LENGTH_LONG).show();

						} else {
							ParseQuery<ParseRole> queryRole = ParseRole
									.getQuery();
							queryRole.whereEqualTo("users",
									ParseUser.getCurrentUser());
							// Also fetches the object referenced by the role's "domain" field in
							// the same query.
							queryRole.include("domain");
							queryRole
									.getFirstInBackground(new GetCallback<ParseRole>() {

										@Override
										public void done(ParseRole role,
												ParseException error) {
											// Only whether role is null decides the route; the
											// error argument is not read. With no role,
											// credentials and email are stored, autologin is left
											// as it was, and the user goes to PendingUser.
											if (role == null) {

												SettingsActivity.putPref(
														"username",
														"string",
														usernameView.getText()
																.toString()
																.toLowerCase(),
														getApplicationContext());
												SettingsActivity.putPref(
														"password",
														"string",
														passwordView.getText()
																.toString(),
														getApplicationContext());
												SettingsActivity
														.putPref("email",
																"string",
																emailView.getText()
																		.toString(),
																getApplicationContext());
												Intent intent = new Intent(
														LoginActivity.this,
														PendingUser.class);

												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
														| Intent.FLAG_ACTIVITY_CLEAR_TASK);
												startActivity(intent);

											} else {
												ParseUser currentUser = ParseUser
														.getCurrentUser();

												ParseInstallation installation = ParseInstallation
														.getCurrentInstallation();
												installation.put("user",
														currentUser);
												installation.saveInBackground();

												// The autologin flag is rewritten from the checkbox
												// on every successful role login, so unticking it
												// turns off auto-login at the next start.
												if (checkAutoLogin.isChecked()) {
													SettingsActivity
															.putPref(
																	"autologin",
																	"boolean",
																	true,
																	getApplicationContext());
												} else {
													SettingsActivity
															.putPref(
																	"autologin",
																	"boolean",
																	false,
																	getApplicationContext());
												}

												SettingsActivity.putPref(
														"username",
														"string",
														usernameView.getText()
																.toString()
																.toLowerCase(),
														getApplicationContext());
												SettingsActivity.putPref(
														"password",
														"string",
														passwordView.getText()
																.toString(),
														getApplicationContext());

												// Lets Parse create an anonymous user whenever no
												// user is signed in, so getCurrentUser returns a
												// value from here on.
												ParseUser
														.enableAutomaticUser();

												Intent intent = new Intent(
														LoginActivity.this,
														MainActivity.class);
												// Forwards the code this activity was started with,
												// or 0 when none was given.
												intent.putExtra("intentCode",
														intentCode);

												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
														| Intent.FLAG_ACTIVITY_CLEAR_TASK);

												startActivity(intent);

											}
										}
									});
						}

					}
				});

	}

}
