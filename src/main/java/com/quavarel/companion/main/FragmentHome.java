/*
 * Builds the home screen, a refreshable feed that merges up to four Parse queries: broadcast
 * messages, alerts on shown tags, private messages to the current user, and notes on shown tags.
 * It also fills the tag, alert, low-battery and (for admins) access-request counters. Each feed
 * query adds its results to a shared superList and sets its done flag. Whichever step sets the
 * last flag starts a RefreshTask, which sorts the merged list newest first and turns it into
 * HomeName rows for the adapter. The options menu shows a greeting and domain logo and opens a
 * filter dialog that chooses which of the four sources are queried.
 */
package com.quavarel.companion.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quavarel.companion.HomeArrayAdapter;
import com.quavarel.companion.HomeName;
import com.quavarel.companion.R;
import com.quavarel.companion.SharedPrefUtil;
import com.quavarel.companion.TagDetailsActivity;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentHome extends Fragment{
	
	private TextView tvTagCount, tvAccReq, tvAlertCount, tvLowBattCount;
	private LinearLayout llDomMsg;
	private AlertDialog filterDiag;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ListView lvHome;
	/**
	 * Read from the current user's "isAdmin" field in onViewCreated; only admins see the
	 * access-request counter.
	 */
	private boolean isAdmin = false;
	boolean isWindowVisible = false;
	int countDown = 20;
	TimerTask startTask = null;
	Timer stTimer = new Timer();
	/**
	 * Backing list owned by the adapter; it is cleared and refilled in place, so the adapter must
	 * be told with notifyDataSetChanged after each change.
	 */
	List<HomeName> homeList = new ArrayList<HomeName>();
	/**
	 * Merged raw results of one refresh round; getData replaces it at the start of every round.
	 */
	ArrayList<ParseObject> superList = null;
	/**
	 * One flag per feed source, A to D; all four must be true before a RefreshTask is started for
	 * the round.
	 */
	boolean doneListA = false;
	boolean doneListB = false;
	boolean doneListC = false;
	boolean doneListD = false;
	HomeArrayAdapter aAdpt;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setHasOptionsMenu(true);
		tvTagCount = (TextView) this.getActivity()
				.findViewById(R.id.textViewTagCount);
		tvAccReq = (TextView) this.getActivity()
				.findViewById(R.id.TextViewUserReq);
		tvAlertCount = (TextView) this.getActivity()
				.findViewById(R.id.textViewAlertCount);
		tvLowBattCount  = (TextView) this.getActivity()
				.findViewById(R.id.textViewLowBattery);
		llDomMsg = (LinearLayout) this.getActivity()
				.findViewById(R.id.linearLayoutDomMsg);
		mSwipeRefreshLayout = (SwipeRefreshLayout) this.getActivity()
				.findViewById(R.id.swiperefresh);

		lvHome = (ListView) this.getActivity()
				.findViewById(R.id.listViewHome);
		// The adapter holds homeList itself, so RefreshTask can rebuild the rows without creating
		// a new adapter.
		aAdpt = new HomeArrayAdapter(homeList, getActivity());
		lvHome.setAdapter(aAdpt);

		// Runs the first load; a swipe and every filter choice call init again.
		init();


		mSwipeRefreshLayout.setColorSchemeColors(Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull-to-refresh reloads all counters and the feed with the current filterOpt;
				// the spinner is stopped in RefreshTask.onPostExecute.
				init();
			}
		});


		//Check is User is ADMIN
		isAdmin = ParseUser.getCurrentUser().getBoolean("isAdmin");

		if (isAdmin) {

			//Get count of Request
			ParseQuery<ParseObject> reqQuery = ParseQuery.getQuery("Request");
			// Counts only Request records that have a user set; the counter becomes visible only
			// when this count comes back.
			reqQuery.whereExists("user");
			reqQuery.countInBackground(new CountCallback() {
				public void done(int count, ParseException e) {
					tvAccReq.setVisibility(View.VISIBLE);
					tvAccReq.setText(count + "");
				}
			});
		}




		tvTagCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the tag counter clears it and queries the count again.
				getTagCount();
			}
		});
	}

	/**
	 * Starts three count queries and the feed load in this order; each answers on its own
	 * callback, so they may complete in any order.
	 */
	private void init() {
		getBattCount();
		getAlertCount();
		getTagCount();
		getData();
	}

	/**
	 * Resets the per-round state before any query is sent, so callbacks from this round cannot see
	 * flags or rows from an earlier one.
	 */
	private void getData() {
		doneListA = false;
		doneListB = false;
		doneListC = false;
		doneListD = false;
		superList = new ArrayList<ParseObject>();
		superList.clear();
		homeList.clear();

		// Sources excluded by the filter go through a noX method, which only sets their flag, so
		// the all-done check still passes. For example, with filterOpt 2 only getD queries, and
		// its callback finds the other three flags already true. A filterOpt outside 0 to 4
		// matches no case, so no flag is set and no RefreshTask runs.
		switch (filterOpt){
			case 0:
				getA();
				getB();
				getC();
				getD();
				break;
			case 1:
				noA();
				getB();
				noC();
				noD();
				break;
			case 2:
				noA();
				noB();
				noC();
				getD();
				break;
			case 3:
				getA();
				noB();
				noC();
				noD();
				break;
			case 4:
				noA();
				noB();
				getC();
				noD();
				break;
		}
	}

	/**
	 * Source A: the 20 most recently updated broadcast messages, with the sender object included
	 * so its first name can be read without another fetch.
	 */
	private void getA() {
		ParseQuery<ParseObject> queryA = ParseQuery.getQuery("Message");
		queryA.whereEqualTo("isBroadcast", true);
		queryA.include("sender");
		queryA.orderByDescending("updatedAt");
		queryA.setLimit(20);
		// Callbacks of an earlier round find a newer superList and add nothing.
		final ArrayList<ParseObject> round = superList;
		queryA.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> listQueryA, ParseException e) {
				if (round != superList)
					return;
				// A failed query counts as an empty source, so the round still finishes.
				if (e != null) {
					Log.w("HOME", e.getMessage());
					listQueryA = new ArrayList<ParseObject>();
				}
				if (listQueryA != null) {
					superList.addAll(listQueryA);
					doneListA = true;
					Log.d("HOME", "A: " + listQueryA.size() + "");

					// Each callback repeats the full check because the one that finishes last is
					// the one that starts the task.
					if (doneListA && doneListB && doneListC && doneListD) {
						RefreshTask task	= new RefreshTask();
						task.execute();


					}
				}
			}
		});
	}

	/**
	 * Source B: the 20 most recently updated alerts whose tag is in tag_register with show set to
	 * true. The tag and acknowledgedBy objects are included because the row text reads their
	 * fields.
	 */
	private void getB() {
		// A subquery that matches only shown tags; alerts on hidden tags are left out.
		ParseQuery<ParseObject> tagQuery = ParseQuery.getQuery("tag_register");
		tagQuery.whereEqualTo("show", true);

		ParseQuery<ParseObject> queryB = ParseQuery.getQuery("AlertList");
		queryB.whereMatchesQuery("tag", tagQuery);
		queryB.include("tag");
		queryB.include("acknowledgedBy");
		queryB.orderByDescending("updatedAt");
		queryB.setLimit(20);
		// Callbacks of an earlier round find a newer superList and add nothing.
		final ArrayList<ParseObject> round = superList;
		queryB.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> listQueryB, ParseException e) {
				if (round != superList)
					return;
				// A failed query counts as an empty source, so the round still finishes.
				if (e != null) {
					Log.w("HOME", e.getMessage());
					listQueryB = new ArrayList<ParseObject>();
				}
				if (listQueryB != null) {
					superList.addAll(listQueryB);
					doneListB = true;
					Log.d("HOME", "B: " + listQueryB.size() + "");

					if (doneListA && doneListB && doneListC && doneListD) {
						RefreshTask task	= new RefreshTask();
						task.execute();

					}
				}
			}
		});
	}

	/**
	 * Source C: the 20 most recently updated non-broadcast messages addressed to the current user.
	 */
	private void getC() {
		ParseQuery<ParseObject> queryC = ParseQuery.getQuery("Message");
		queryC.orderByDescending("updatedAt");
		// whereNotEqualTo(true) also matches messages where isBroadcast is missing or false, so
		// together with source A each message lands in exactly one of the two.
		queryC.whereNotEqualTo("isBroadcast", true);
		queryC.whereEqualTo("recipient", ParseUser.getCurrentUser());
		queryC.include("sender");
		queryC.setLimit(20);
		// Callbacks of an earlier round find a newer superList and add nothing.
		final ArrayList<ParseObject> round = superList;
		queryC.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> listQueryC, ParseException e) {
				if (round != superList)
					return;
				// A failed query counts as an empty source, so the round still finishes.
				if (e != null) {
					Log.w("HOME", e.getMessage());
					listQueryC = new ArrayList<ParseObject>();
				}
				if (listQueryC != null) {
					superList.addAll(listQueryC);
					doneListC = true;
					Log.d("HOME", "C: " + listQueryC.size() + "");


					if (doneListA && doneListB && doneListC && doneListD) {
						RefreshTask task	= new RefreshTask();
						task.execute();
					}
				}
			}
		});
	}

	/**
	 * Source D: the 20 most recently updated notes on shown tags, with the author and tag
	 * included.
	 */
	private void getD() {
		ParseQuery<ParseObject> tagQuery = ParseQuery.getQuery("tag_register");
		tagQuery.whereEqualTo("show", true);

		ParseQuery<ParseObject> queryD = ParseQuery.getQuery("Notes");
		queryD.whereMatchesQuery("tag", tagQuery);
		queryD.orderByDescending("updatedAt");
		queryD.include("user");
		queryD.include("tag");
		queryD.setLimit(20);
		// Callbacks of an earlier round find a newer superList and add nothing.
		final ArrayList<ParseObject> round = superList;
		queryD.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> listQueryD, ParseException e) {
				if (round != superList)
					return;
				// A failed query counts as an empty source, so the round still finishes.
				if (e != null) {
					Log.w("HOME", e.getMessage());
					listQueryD = new ArrayList<ParseObject>();
				}
				if (listQueryD != null) {
					Log.d("HOME", "D: " + listQueryD.size() + "");

					superList.addAll(listQueryD);
					doneListD = true;

					if (doneListA && doneListB && doneListC && doneListD) {
						RefreshTask task	= new RefreshTask();
						task.execute();
					}
				}
			}
		});
	}

	/**
	 * Marks source A as finished without querying it. If the other sources are already done, for
	 * example filter 4 after noB, this call can be the one that starts the RefreshTask.
	 */
	private void noA() {
		doneListA = true;
		Log.d("HOME", "A: Filtered Out");

		if (doneListA && doneListB && doneListC && doneListD) {
			RefreshTask task	= new RefreshTask();
			task.execute();

		}
	}

	private void noB() {
		doneListB = true;
		Log.d("HOME", "B: Filtered Out");

		if (doneListA && doneListB && doneListC && doneListD) {
			RefreshTask task	= new RefreshTask();
			task.execute();

		}
	}

	private void noC() {
		doneListC = true;
		Log.d("HOME", "C: Filtered Out");

		if (doneListA && doneListB && doneListC && doneListD) {
			RefreshTask task	= new RefreshTask();
			task.execute();

		}
	}

	private void noD() {
		doneListD = true;
		Log.d("HOME", "D: Filtered Out");

		if (doneListA && doneListB && doneListC && doneListD) {
			RefreshTask task	= new RefreshTask();
			task.execute();

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		new RefreshTask().cancel(true);
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
		new RefreshTask().cancel(true);
	}

	/**
	 * Clears the counter first, so a blank value shows while the count is loading. A failed count
	 * shows "0".
	 */
	private void getAlertCount() {
		tvAlertCount.setText("");
		
		ParseQuery<ParseObject> tagQuery = ParseQuery.getQuery("AlertList");
		// Counts alerts where dismiss is not true, which includes alerts with no dismiss value at
		// all.
		tagQuery.whereNotEqualTo("dismiss", true);

		tagQuery.countInBackground(new CountCallback() {
			public void done(int count, ParseException e) {
				if (e == null) {
					tvAlertCount.setText(count+"");
				} else{
					tvAlertCount.setText("0");
				}
			}
		});
		
	}

	/**
	 * Same count as getAlertCount, narrowed to alerts whose type is exactly "battery".
	 */
	private void getBattCount() {
		tvLowBattCount.setText("");
		
		ParseQuery<ParseObject> tagQuery = ParseQuery.getQuery("AlertList");
		tagQuery.whereEqualTo("type", "battery");
		tagQuery.whereNotEqualTo("dismiss", true);

		tagQuery.countInBackground(new CountCallback() {
			public void done(int count, ParseException e) {
				if (e == null) {
					tvLowBattCount.setText(count+"");
				} else{
					tvLowBattCount.setText("0");
				}
			}
		});
		
	}

	/**
	 * Counts tag_register rows with show set to true, the same set of tags that sources B and D
	 * are limited to. A failed count shows "0".
	 */
	private void getTagCount() {
		tvTagCount.setText("");
if (tvTagCount.getText() == "") {
		
		ParseQuery<ParseObject> tagQuery = ParseQuery.getQuery("tag_register");
		tagQuery.whereEqualTo("show", true);

		tagQuery.countInBackground(new CountCallback() {
			public void done(int count, ParseException e) {
				if (e == null) {
					tvTagCount.setText(count+"");
				} else{
					tvTagCount.setText("0");
				}
			}
		});
}
	}

	@Override
	public void onResume() {
		// Refreshes the tag count each time the fragment returns to the foreground.
		getTagCount();
		super.onResume();
	}

	/**
	 * The greeting and logo are hidden first and shown only once their data is known: the greeting
	 * right away from the user's first name, the logo later from the role query.
	 */
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_home, menu);
		menu.findItem(R.id.logo).setVisible(false);
		menu.findItem(R.id.greeting).setVisible(false);
		menu.findItem(R.id.options).setVisible(true);

		String firstname = ParseUser.getCurrentUser().getString("firstname");

		// A null or empty first name keeps the greeting hidden.
		if (firstname != null && !firstname.isEmpty()) {
			menu.findItem(R.id.greeting).setVisible(true);
			menu.findItem(R.id.greeting).setTitle("Welcome, " + firstname + "!");
		}

		ParseUser user = ParseUser.getCurrentUser();
		// Finds the first role whose users relation contains the current user and includes its
		// domain object. The role name and id are stored as the user's domain, and the domain's
		// image becomes the logo.
		ParseQuery<ParseRole> queryRole = ParseRole.getQuery();
		queryRole.whereEqualTo("users", user);
		queryRole.include("domain");
		queryRole.getFirstInBackground(new GetCallback<ParseRole>() {
			public void done(ParseRole obj, ParseException e) {
				if (e == null) {
					final String domainStr = obj.getString("name");
					final String domainIdStr = obj.getObjectId();

					// A failed lookup or a role with no name or id leaves the stored preferences
					// and the logo unchanged.
					if (domainStr != null && domainIdStr != null) {
						Log.d("domain", domainStr + ", " + domainIdStr);

                /*
                 * Sets current user domain
                 */
						try {
							// getActivity() returns null once the fragment is detached, and the
							// catch turns that NullPointerException into a skipped save.
							SharedPrefUtil.putPref("domain", domainStr,
									getActivity().getBaseContext());
							SharedPrefUtil.putPref("domainId", domainIdStr,
									getActivity().getBaseContext());
						} catch (NullPointerException z) {
						}
						// Get logo of Domain, if available
						ParseFile file = obj.getParseObject("domain")
								.getParseFile("image");

						// Without a domain image the logo item stays hidden.
						if (file != null) {
							// Starts empty, so if getData throws, the decode below gives null.
							byte[] bytes = new byte[0];
							try {
								bytes = file.getData();
							} catch (ParseException t) {
								menu.findItem(R.id.logo).setVisible(false);
								t.printStackTrace();
							}
							BitmapFactory.Options myOptions = new BitmapFactory.Options();
							myOptions.inDither = true;
							myOptions.inScaled = false;
							myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
							myOptions.inPurgeable = true;

							// The options built above are not passed in; this decode uses the
							// default BitmapFactory settings.
							Bitmap bitmap = BitmapFactory.decodeByteArray(bytes,
									0, bytes.length);
							// A failed download or undecodable bytes leave the logo as it is.
							if (bitmap == null)
								return;
							Paint paint = new Paint();
							paint.setAntiAlias(true);

							// The bitmap is copied to a mutable ARGB_8888 bitmap before it is
							// wrapped as the menu icon.
							Bitmap workingBitmap = Bitmap.createBitmap(bitmap);
							Bitmap mutableBitmap = workingBitmap.copy(
									Bitmap.Config.ARGB_8888, true);

							// getResources throws IllegalStateException when the fragment is no
							// longer attached; the catch skips setting the logo in that case.
							try {
								BitmapDrawable icon = new BitmapDrawable(getResources(),
										mutableBitmap);
								menu.findItem(R.id.logo).setVisible(true);
								menu.findItem(R.id.logo).setIcon(icon);
								menu.findItem(R.id.logo).setTitle(
										"You are on domain "
												+ obj.getParseObject("domain").getString("name"));
							} catch (IllegalStateException e2) {
							}

						} else {
							try {
								menu.findItem(R.id.logo).setVisible(false);
							} catch (NullPointerException e2) {
							}

						}
					}
				}

			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Builds the filter dialog. Each button stores its filter code, reloads everything through
		// init and closes the dialog: Show is 0 (all), Alerts is 1 (B), Notes is 2 (D), Broadcasts
		// is 3 (A) and private messages is 4 (C).
		case R.id.options:
			
			LayoutInflater dInflater = LayoutInflater.from(getActivity());
			View layout = dInflater.inflate(R.layout.d_filter_home, null);

			Button bShow = (Button) layout.findViewById(R.id.buttonShow);
			Button bAlerts = (Button) layout.findViewById(R.id.buttonAlerts);
			Button bNotes = (Button) layout.findViewById(R.id.buttonNotes);
			Button bBMsgs = (Button) layout.findViewById(R.id.buttonBMsg);
			Button bPMsgs = (Button) layout.findViewById(R.id.buttonPMsg);
			Button bCancel = (Button) layout.findViewById(R.id.buttonCancel);
			
			bShow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					filterOpt = 0;
					init();
					filterDiag.dismiss();
				}
			});
			
			bAlerts.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					filterOpt = 1;
					init();
					filterDiag.dismiss();
				}
			});
			
			bNotes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					filterOpt = 2;
					init();
					filterDiag.dismiss();
				}
			});

			bBMsgs.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					filterOpt = 3;
					init();
					filterDiag.dismiss();
				}
			});

			bPMsgs.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					filterOpt = 4;
					init();
					filterDiag.dismiss();
				}
			});

			bCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					filterDiag.dismiss();
				}
			});

			android.app.AlertDialog.Builder builderFilter = new android.app.AlertDialog.Builder(
					getActivity());
			builderFilter.setView(layout);
			builderFilter.setMessage("Select Filter");
			builderFilter.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					filterDiag.dismiss();
				}
			});
			// filterDiag is assigned from show() before any button can be tapped, so the listeners
			// above find it set when they dismiss.
			filterDiag = builderFilter.show();
			break;
		}

		// Returns true for every item, including ones this switch does not handle.
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_home, container, false);
		return view;
	}

	/**
	 * Reads an asset from the hosting activity's assets and returns its text; the stream is closed
	 * after it has been fully read.
	 */
	private String getStringFromAssetFile(String file) throws Exception {
		AssetManager assetManager = getActivity().getAssets();
		InputStream ims = assetManager.open(file);
		String ret = convertStreamToString(ims);
		ims.close();
		return ret;
	}
	
	/**
	 * Reads line by line and appends "\n" to each line, so line endings become "\n" and the result
	 * ends with one even if the source did not. An empty stream gives "". Bytes are decoded with
	 * the platform default charset.
	 */
	private static String convertStreamToString(InputStream is) throws Exception {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    while ((line = reader.readLine()) != null) {
	        sb.append(line).append("\n");
	    }
	    reader.close();
	    return sb.toString();
	}

	/**
	 * Current feed filter, 0 to 4 as set by the filter dialog; 0, showing all sources, is the
	 * default.
	 */
	int filterOpt = 0;
	
	/**
	 * Sorts the merged results off the main thread, then builds the display rows in onPostExecute
	 * on the main thread.
	 */
	private class RefreshTask extends		AsyncTask<Void, Integer, ArrayList<ParseObject>> {

		@Override
		protected ArrayList<ParseObject> doInBackground(Void ... params) {
			// Sorts superList in place, newest first. The comparator negates compareTo, so an lhs
			// updated after rhs gives a positive result, which becomes negative and puts lhs
			// earlier.
			Collections.sort(superList, new Comparator<ParseObject>() {

						@Override
						public int compare(ParseObject lhs, ParseObject rhs) {
							return lhs.getUpdatedAt().compareTo(
									rhs.getUpdatedAt()) * -1;
						}
					});

			if (superList.size() < 0) {
				Log.d("queryListA", superList.get(0).getUpdatedAt().toString()
						);
				Log.d("queryListO", superList.get(superList.size() - 1)
						.getUpdatedAt().toString());
			}
			// Returns the same list object it sorted, not a copy.
			return superList;
		}

		@Override
		protected void onPreExecute() {

		}
		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		@Override
		protected void onCancelled() {
		}
		@Override
		protected void onPostExecute(final ArrayList<ParseObject> result) {
			// Clears homeList and rebuilds it from the sorted results in order, so the rows keep
			// the newest-first ordering.
			homeList.clear();
			// An empty result never reaches the last-index branch of the loop, so the list refresh
			// and spinner stop happen here instead.
			if (result.size() == 0) {
				aAdpt.notifyDataSetChanged();
				mSwipeRefreshLayout.setRefreshing(false);
			}
			for (int i = 0; i < result.size(); i++) {

				// A record missing a field that is read, such as its tag, sender or user, throws
				// NullPointerException before its add, so that row is skipped and the loop goes
				// on.
				try {
					// Rows are chosen by Parse class name: AlertList, Message split by
					// isBroadcast, and Notes. Alert and note rows carry the tag's id, name,
					// control id and subscription code so a tap can open that tag.
					if (result.get(i).getClassName()
							.contains("AlertList")) {
						
						final ParseObject alertObj = result.get(i);
						final String tagName = alertObj.getParseObject("tag")
								.getString("common");
						final String tagCid = alertObj.getParseObject("tag")
								.getString("control_id");
						final int subCode = alertObj.getParseObject("tag")
								.getInt("subsc_code");
						final String tagId = alertObj.getParseObject("tag")
								.getObjectId();
						final Date date = alertObj.getUpdatedAt();	
						String resolved = "";
						// A dismissed alert gets " Resolved" added to both its title and its type
						// text, for example type "battery" becomes "battery Resolved".
						if (alertObj.getBoolean("dismiss")) {
							resolved =  " Resolved";
						}
						
						String note;
						try {
							String noteStr = alertObj.getString("note");
							
							// A missing note makes contains throw NullPointerException, and both
							// that case and text containing "null" give no note section.
							if (noteStr.contains("null")) {
								note = "";
							} else{
								note = "\n\nNote: " + noteStr;
							}
						} catch (NullPointerException z) {
							note = "";
						}
						
						String ack;
						try {
							// Adds the acknowledger's full name under the text. With no
							// acknowledgedBy, the NullPointerException makes this part empty.
							ack = "\n-" + alertObj.getParseObject("acknowledgedBy").getString("firstname") + " " + alertObj.getParseObject("acknowledgedBy").getString("lastname");
						} catch (NullPointerException w) {
							ack = "";
						}
						
						// Formats time as hour:minutes with AM/PM, then the weekday and
						// month/day/two-digit year.
						SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a, EEE M/d/yy");
						final String time = timeFormat.format(date);

						homeList.add(new HomeName(tagId, tagName, tagCid, subCode,
								"Alert: " + tagName+resolved, alertObj.getString("description") + note + ack,
								time, alertObj.getString("type") + resolved));
						aAdpt.notifyDataSetChanged();

					}
					if (result.get(i).getClassName()
							.contains("Message") && result.get(i).getBoolean("isBroadcast")) {
						final ParseObject msgObj = result.get(i);
						final Date date = msgObj.getUpdatedAt(); 
						SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a, EEE M/d/yy");
						final String time = timeFormat.format(date);
						String decodedMessage = null;
						final String sender = msgObj.getParseObject("sender").getString("firstname");
						final String message =  msgObj.getString("message");
						final String objectId = msgObj.getObjectId();
						// Message bodies are stored in Base64 and decoded here to UTF-8 text. If
						// the decode fails, the text stays null.
						final byte[] data = Base64.decode(message, Base64.DEFAULT);
						try {
							decodedMessage = new String(data, "UTF-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						} 
						
						// Broadcast rows have no tag fields (null names, subcode -1) and type
						// "broadcast", which the tap handler ignores.
						homeList.add(new HomeName(objectId, null, null, -1, "Broadcast from " + sender,
								decodedMessage, time, "broadcast"));
						aAdpt.notifyDataSetChanged();

					}
					// Private messages get the title "Message from" and the type "message", which
					// the tap handler also ignores.
					if (result.get(i).getClassName()
							.contains("Message") && !result.get(i).getBoolean("isBroadcast")) {
						final ParseObject msgObj = result.get(i);
						final Date date = msgObj.getUpdatedAt(); 
						SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a, EEE M/d/yy");
						final String time = timeFormat.format(date);
						final String objectId = msgObj.getObjectId();
						String decodedMessage = null;
						final String sender = msgObj.getParseObject("sender").getString("firstname");
						final String message =  msgObj.getString("message");
						final byte[] data = Base64.decode(message, Base64.DEFAULT);
						try {
							decodedMessage = new String(data, "UTF-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						} 
						
						homeList.add(new HomeName(objectId, null, null, -1, "Message from " + sender,
								decodedMessage, time, "message"));
						aAdpt.notifyDataSetChanged();

					}
					if (result.get(i).getClassName()
							.contains("Notes")) {
						
						final ParseObject noteObj = result.get(i);
						final Date date = noteObj.getUpdatedAt();
						SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a, EEE M/d/yy");
						final String time = timeFormat.format(date);
						// The note author's first and last name are added after a dash under the
						// note text.
						String sender = noteObj.getParseObject("user").getString("firstname") + " " +
								noteObj.getParseObject("user").getString("lastname");
						final String tagName = noteObj.getParseObject("tag")
								.getString("common");
						final String tagCid = noteObj.getParseObject("tag")
								.getString("control_id");
						final int subCode = noteObj.getParseObject("tag")
								.getInt("subsc_code");
						final String tagId = noteObj.getParseObject("tag")
								.getObjectId();
						String note = noteObj.getString("note");

						
						homeList.add(new HomeName(tagId, tagName, tagCid, subCode,
								"Note for "+tagName, note + "\n-" + sender,
								time, "note"));
						aAdpt.notifyDataSetChanged();
						
					}
				} catch (NullPointerException z) {
				}

				// The tap listener and the spinner stop happen once, at the last index, after
				// every row has been added.
				if (i == result.size() - 1) {
										
					lvHome.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							
							Log.d("lv", "tapped!");
							
							// Reads the row back from the adapter at the tapped position and
							// branches on its type string. Because the checks use contains, a
							// resolved alert type such as "drop Resolved" still matches.
							HomeName homeName = aAdpt.getItem(position);
							final String type = homeName.getType();
							
							// Alert types temperature, humidity, battery and drop, notes, and any
							// other type starting with "b" but not "br" all open
							// TagDetailsActivity with the row's tag id, name, control id and
							// subscription code. The "br" exclusion keeps "broadcast" rows out of
							// that branch, and message and broadcast rows open nothing.
							if (type.contains("temperature")){
								Intent intent = new Intent(getActivity(),
										TagDetailsActivity.class);
								final String gName = homeName.getName();
								final String gId = homeName.getObjectId();
								final String gCid = homeName.getCid();
								final int gSubs = homeName.getSubCode();
								intent.putExtra(
										"EXTRAS_DEVICE_ID",
										gId);
								intent.putExtra(
										"EXTRAS_DEVICE_NAME",
										gName);
								intent.putExtra(
										"EXTRAS_DEVICE_CONTROL_ID",
										gCid);
								intent.putExtra("EXTRAS_SUBCODE",
										gSubs);
								startActivity(intent);
							} else if(type.contains("humidity")){
								Intent intent = new Intent(getActivity(),
										TagDetailsActivity.class);
								final String gName = homeName.getName();
								final String gId = homeName.getObjectId();
								final String gCid = homeName.getCid();
								final int gSubs = homeName.getSubCode();
								intent.putExtra(
										"EXTRAS_DEVICE_ID",
										gId);
								intent.putExtra(
										"EXTRAS_DEVICE_NAME",
										gName);
								intent.putExtra(
										"EXTRAS_DEVICE_CONTROL_ID",
										gCid);
								intent.putExtra("EXTRAS_SUBCODE",
										gSubs);
								startActivity(intent);
							} else if(type.contains("battery")){
								Intent intent = new Intent(getActivity(),
										TagDetailsActivity.class);
								final String gName = homeName.getName();
								final String gId = homeName.getObjectId();
								final String gCid = homeName.getCid();
								final int gSubs = homeName.getSubCode();
								intent.putExtra(
										"EXTRAS_DEVICE_ID",
										gId);
								intent.putExtra(
										"EXTRAS_DEVICE_NAME",
										gName);
								intent.putExtra(
										"EXTRAS_DEVICE_CONTROL_ID",
										gCid);
								intent.putExtra("EXTRAS_SUBCODE",
										gSubs);
								startActivity(intent);
							} else if(type.contains("drop")){
								Intent intent = new Intent(getActivity(),
										TagDetailsActivity.class);
								final String gName = homeName.getName();
								final String gId = homeName.getObjectId();
								final String gCid = homeName.getCid();
								final int gSubs = homeName.getSubCode();
								intent.putExtra(
										"EXTRAS_DEVICE_ID",
										gId);
								intent.putExtra(
										"EXTRAS_DEVICE_NAME",
										gName);
								intent.putExtra(
										"EXTRAS_DEVICE_CONTROL_ID",
										gCid);
								intent.putExtra("EXTRAS_SUBCODE",
										gSubs);
								startActivity(intent);
							} else if(type.contains("note")){
								
								Intent intent = new Intent(getActivity(),
										TagDetailsActivity.class);
								final String gName = homeName.getName();
								final String gId = homeName.getObjectId();
								final String gCid = homeName.getCid();
								final int gSubs = homeName.getSubCode();
								intent.putExtra(
										"EXTRAS_DEVICE_ID",
										gId);
								intent.putExtra(
										"EXTRAS_DEVICE_NAME",
										gName);
								intent.putExtra(
										"EXTRAS_DEVICE_CONTROL_ID",
										gCid);
								intent.putExtra("EXTRAS_SUBCODE",
										gSubs);
								startActivity(intent);
								
							} else if (type.startsWith("b") && !type.startsWith("br")){
								
								Intent intent = new Intent(getActivity(),
										TagDetailsActivity.class);
								final String gName = homeName.getName();
								final String gId = homeName.getObjectId();
								final String gCid = homeName.getCid();
								final int gSubs = homeName.getSubCode();
								intent.putExtra(
										"EXTRAS_DEVICE_ID",
										gId);
								intent.putExtra(
										"EXTRAS_DEVICE_NAME",
										gName);
								intent.putExtra(
										"EXTRAS_DEVICE_CONTROL_ID",
										gCid);
								intent.putExtra("EXTRAS_SUBCODE",
										gSubs);
								startActivity(intent);
								
							} else if (type.contains("message")){
								
							} else if (type.contains("broadcast")){
								
							}
							

						}
					});
					
					// Stops the pull-to-refresh spinner once the rebuilt list is complete.
					mSwipeRefreshLayout.setRefreshing(false);
				}
			}
		}

	}

	
}
