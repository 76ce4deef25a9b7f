/*
 * Shows the tag_register records as a list that loads one page at a time, with filtering, sorting
 * and searching, and opens a details screen when a row is tapped. Every load clears or appends to
 * the shared tagList and then notifies whichever TagArrayAdapter is currently bound to ls2. A full
 * reload always follows the same order: reset pagePos, clear the list, call runQuery, which counts
 * the matching rows and then starts a RemoteDataTask. The task's onPostExecute fetches the next
 * pagePos/pageSkip slice with the filter_by, sort_by and order_by preferences applied. The sort
 * dialog, the filter dialog and onResume only write those preferences; the next query reads them
 * back.
 */
package com.quavarel.companion.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quavarel.companion.R;
import com.quavarel.companion.SharedPrefUtil;
import com.quavarel.companion.TagArrayAdapter;
import com.quavarel.companion.TagDetailsActivity;
import com.quavarel.companion.TagName;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FragmentTrackerInventory extends Fragment
{
	private View tagInfo;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private List<ParseObject> tags;
	public TagArrayAdapter mTagArrayAdapter = null;
	public CursorAdapter mCursor = null;
    public CountDownTimer mCountDownTimer;
    private Dialog pDialog;
    public ListView ls2;
    public ProgressBar mScanProgress;
    public View footerls2;
    private RelativeLayout listBorder;
    private GridLayout lAlertMessages;
    private TextView bMore;
    private LinearLayout llAlpha;
    private Button butSearch;
    private EditText etSearch;
    private TextView tvCount;
    /**
     * Adapter currently attached to ls2. It is always built over tagList. The search handlers and
     * the first onPostExecute replace it, so code that holds the old reference stops updating the
     * visible list.
     */
    TagArrayAdapter aAdpt;

    public int mProgStatus = 0;
    int tagCount = 0;
    private boolean layExp = false;
    private String sortBy = null;
    private String orderBy  = null;
    private AlertDialog sortDiag, filterDiag;
    List<ParseObject> poMakes = new ArrayList<ParseObject>(), poAssetTypes = new ArrayList<ParseObject>(), poDepts = new ArrayList<ParseObject>();
    /**
     * Skip offset for the next page query. It is set to 0 before every full reload and increases
     * by pageSkip after each page that returns a non-null list.
     */
    private int pagePos = 0;
    /**
     * Used as the row limit of each page query, so each fetch asks for up to 20 rows starting at
     * pagePos.
     */
    private int pageSkip = 20;
    /**
     * Set while a page fetch is in flight so the scroll listener does not start a second one.
     * onPreExecute sets it to true and both branches of the page query callback set it back to
     * false.
     */
    private boolean isLoading = false;
    /**
     * Last value of lastItem that triggered a load. The scroll listener compares against it so
     * that repeated onScroll calls at the same list end fire only once.
     */
    private int preLast;
    /**
     * False until the first page callback finishes. onPostExecute creates and binds a fresh
     * adapter only while it is false, so later pages append to the same adapter.
     */
    private boolean isPop = false;
    int tagSize = 0;
    /**
     * Text taken from etSearch by whichever search handler ran last. getText().toString() never
     * yields null here, so the null checks below always pass.
     */
    private String searchCrit = null;

    public boolean scanCheck(boolean scanStat)
	{
		return scanStat;
	}
	/**
	 * Backing list shared by every TagArrayAdapter this fragment creates. Page loads and searches
	 * append TagName rows to it, so it must be cleared before a reload or rows from the old query
	 * remain.
	 */
	List<TagName> tagList = new ArrayList<TagName>();
	public boolean scanEnabled = false;
	/**
	 * Field shared across rows and passed as the address of every TagName. Each callback sets it
	 * from the row's mac_addr, or to "" when the row has none.
	 */
	String mac = "";

	  @Override
	  public void onViewCreated(View view, Bundle savedInstanceState) 
	  { 
		  super.onViewCreated(view, savedInstanceState);
		  // These views are looked up through the activity rather than the view argument, so they
		  // must exist in the activity's hierarchy by the time onViewCreated runs.
		  ls2 = (ListView) getActivity().findViewById(R.id.listViewScanList);
		  llAlpha = (LinearLayout) getActivity().findViewById(R.id.LinearLayoutAlpha);
		  butSearch = (Button) getActivity().findViewById(R.id.buttonTagSearch);
		  etSearch = (EditText) getActivity().findViewById(R.id.editTextSearch);
		  tvCount = (TextView) getActivity().findViewById(R.id.textViewAlphaCount);

		  // Stored in fields only. Every query below reads the sort_by and order_by preferences
		  // again at the moment it is built.
		  sortBy = SharedPrefUtil.getPref("sort_by", getActivity().getApplicationContext());
		  orderBy = SharedPrefUtil.getPref("order_by", getActivity().getApplicationContext());
		  mSwipeRefreshLayout=(SwipeRefreshLayout)getActivity().findViewById(R.id.srefresh);
		  aAdpt = new TagArrayAdapter(tagList, getActivity(), getActivity());
		  // This local shadows the int field tagCount. It saves the list's item count at view
		  // creation, before any adapter is set, under the "tagCount" preference.
		  String tagCount = ""+ls2.getCount();
		  SharedPrefUtil.putPref("tagCount", tagCount, getActivity().getApplicationContext());
		  mSwipeRefreshLayout.setColorSchemeColors(Color.RED,Color.YELLOW,Color.GREEN,Color.BLUE);
		  // Pull-to-refresh runs a full reload. pagePos goes back to 0 and the list is emptied
		  // before runQuery, so the first page is fetched again instead of the next one.
		  mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
	        {
	        	@Override
				public void onRefresh()
				{
				    pagePos = 0;
					tagList.clear();
	        		aAdpt.clear();
					aAdpt.notifyDataSetChanged();
	        		runQuery();
					
	       	 	}
	        });					
		  ls2.setOnScrollListener(new AbsListView.OnScrollListener() {             
			    @Override
			    public void onScrollStateChanged(AbsListView view, int scrollState) {
		    	 
			    }
		    	 
			    @Override
			    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

					// Example: firstVisibleItem 10 plus visibleItemCount 10 gives lastItem 20.
					// With totalItemCount 20 the list is at its end and the next page is
					// requested.
					final int lastItem = firstVisibleItem + visibleItemCount;
			        if(lastItem == totalItemCount) {
			        // onScroll fires many times while the list rests at the end. preLast makes
			        // only the first call for a given row count go on to load.
			        if(preLast!=lastItem)
			            {
				        Log.d("Last", "Last");
			        	preLast = lastItem;
			            //to avoid multiple calls for last item
			            
			        	if(!isLoading)
			        		{
			        		// isLoading is set here before runQuery so another scroll event cannot
			        		// slip in while the count query is still pending. onPreExecute sets it
			        		// again once the task starts.
			        		isLoading = true;
			        		runQuery();
			        		}
			            }
			        }
			    }
			});
	        // Initial load when the view is created. It empties the list and fetches page 0 with
	        // the current preferences, but the filter is whatever onResume or the filter dialog
	        // last stored.
	        aAdpt.clear();
	        tagList.clear();
	        aAdpt.notifyDataSetChanged();
			runQuery();
			AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
				{
					 // The TagName is read from the adapter currently bound, so the row position
					 // matches what the user sees, including search results.
					 ls2.setTag(v);
					 ls2.getAdapter();
					 v.getLayoutParams();
					 Intent i = new Intent(getActivity(), TagDetailsActivity.class);
					 TagName tn = aAdpt.getItem(pos);
					 
					 String gName = tn.getName();
					 String gAddress = tn.getAddress();
					 String gId = tn.getObjectId();
					 String gCid = tn.getCid();
					 int gSubs = tn.getSubCode();
					 
					// TagDetailsActivity receives the tag's object id, name, address, control id
					// and subscription code as extras under these keys.
					i.putExtra("EXTRAS_DEVICE_ID", gId);
					i.putExtra("EXTRAS_DEVICE_NAME", gName);
					i.putExtra("EXTRAS_DEVICE_ADDRESS", gAddress);
					i.putExtra("EXTRAS_DEVICE_CONTROL_ID", gCid);
					i.putExtra("EXTRAS_SUBCODE", gSubs);

					startActivity(i);
				}
			};
			ls2.setOnItemClickListener(listener);
			// Search from the keyboard: the Search or Done action, or an Enter key-down, runs a
			// substring search. Any other action is left unhandled so the system processes it.
			etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        boolean handled = false;
			        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			        	handled = true;
						searchCrit = etSearch.getText().toString();
			        	 if(searchCrit != null)
					        {
					        	// A new adapter over the same tagList is bound before clearList,
					        	// so the search results are shown by this adapter and later
					        	// notifications go to it.
					        	aAdpt = new TagArrayAdapter(tagList, getActivity(), getActivity());
					        	ls2.setAdapter(aAdpt);
					        	aAdpt.clearList();
					        	isLoading = true; // search results are not paged
					        	final String toOrder = SharedPrefUtil.getPref("order_by", getActivity().getApplicationContext());
					        	final String toSort = SharedPrefUtil.getPref("sort_by", getActivity().getApplicationContext());

								// Two queries OR-ed together match the text anywhere in control_id
								// or in common. Both exclude badges and hidden tags, the same as
								// the page query. Search ignores pagePos and the filter
								// preference.
								ParseQuery<ParseObject> pq1 = ParseQuery.getQuery("tag_register");
								pq1.whereContains("control_id", searchCrit);
								pq1.whereNotEqualTo("isBadge", true);
								pq1.whereEqualTo("show", true);

								ParseQuery<ParseObject> pq2 = ParseQuery.getQuery("tag_register");
								pq2.whereContains("common", searchCrit);
								pq2.whereNotEqualTo("isBadge", true);
								pq2.whereEqualTo("show", true);

					            List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
								queries.add(pq1);
								queries.add(pq2);
					        	
								ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
								// Same ordering rule as the page query. The stored sort field is
								// used when both preferences exist. If order_by holds neither
								// "asc" nor "desc", no order is applied. With either preference
								// missing, rows sort by common ascending.
								if(toSort != null && toOrder != null)
				    			{
				    			if(toOrder.contains("asc"))
				    			{
				    				mainQuery.orderByAscending(toSort);
				    			}
				    			else if(toOrder.contains("desc"))
				    			{
				    				mainQuery.orderByDescending(toSort);
				    			}
				    			}
				    			else
				    			{
					    			mainQuery.orderByAscending("common");
				    			}
					            // Results of an earlier search or page load find a newer adapter and add nothing.
					            final TagArrayAdapter round = aAdpt;
					            mainQuery.findInBackground(new FindCallback<ParseObject>() {
					                public void done(List<ParseObject> usern, com.parse.ParseException e) {
					                	if (round != aAdpt)
					                		return;
					                    // On failure the result list is null and e carries the
					                    // error, which is logged. The adapter is notified in both
					                    // branches so the list redraws either way.
					                    if (usern != null ) {
				                            for(int i = 0; i < usern.size(); i++)
				                            {
				                            	ParseObject u = usern.get(i);
				                            	String cid = u.getString("control_id").toString();
				                            	String common = u.getString("common").toString();
				                            	int subCode = u.getInt("subsc_code");
				                            	Date lastUpd = u.getUpdatedAt();

				                            	// The later flag checks overwrite earlier ones. In
				                            	// this handler a row flagged both isBeacon and
				                            	// isDualBoard is shown as "dualboard". The other two
				                            	// search paths and the page query check isBeacon
				                            	// last, so there it wins.
				                            	String type = "tracker";
				    							if(u.getBoolean("isBeacon"))
				                            		type = "beacon";
				    							if(u.getBoolean("isTempProbe"))
				    								type = "tempprobe";
				    							if(u.getBoolean("isDualBoard"))
				    								type = "dualboard";
				    							
				                            	ParseFile image = (ParseFile) u.get("image");

					                        	// The update time is stored as Date.toString() text,
					                        	// and the whole ParseObject is passed along with the
					                        	// extracted fields.
					                        	mac = u.getString("mac_addr") != null ? u.getString("mac_addr") : "";
					                        	tagList.add(new TagName(common, mac, subCode, cid, image, lastUpd.toString(), u.getObjectId(), type, u));
				                            }
				                            Toast.makeText(getActivity(), "Search Complete", Toast.LENGTH_SHORT).show();
				            	    		Log.d("Parse", "Search Complete");
											aAdpt.notifyDataSetChanged();
					                    } else {
					                    	Toast.makeText(getActivity(), "Search Complete", Toast.LENGTH_SHORT).show();
					            	    	Log.d("Parse", e.toString() );
											aAdpt.notifyDataSetChanged();
					                    }
					                }
					            });
					        }
						// The Enter, Done and Search paths return true here. Every other action
						// reaches the return below with handled still false.
						return handled;
			        }
					return handled;
			    }
			});
			// Runs on every edit, so each keystroke starts a new prefix search. It matches with
			// whereStartsWith instead of whereContains and shows no toast. Callbacks from earlier
			// keystrokes find a newer adapter and add nothing.
			etSearch.addTextChangedListener(new TextWatcher() {
				 
			    public void afterTextChanged(Editable s) {
					searchCrit = etSearch.getText().toString();
		        	 if(searchCrit != null)
				        {
				        	aAdpt = new TagArrayAdapter(tagList, getActivity(), getActivity());
				        	ls2.setAdapter(aAdpt);
				        	aAdpt.clearList();
				        	isLoading = true; // search results are not paged
				        	final String toOrder = SharedPrefUtil.getPref("order_by", getActivity().getApplicationContext());
				        	final String toSort = SharedPrefUtil.getPref("sort_by", getActivity().getApplicationContext());

							ParseQuery<ParseObject> pq1 = ParseQuery.getQuery("tag_register");
							pq1.whereStartsWith("control_id", searchCrit);
							pq1.whereNotEqualTo("isBadge", true);
							pq1.whereEqualTo("show", true);

							ParseQuery<ParseObject> pq2 = ParseQuery.getQuery("tag_register");
							pq2.whereStartsWith("common", searchCrit);
							pq2.whereNotEqualTo("isBadge", true);
							pq2.whereEqualTo("show", true);

				            List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
							queries.add(pq1);
							queries.add(pq2);
				        	
							ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
				            if(toSort != null && toOrder != null)
			    			{
			    			if(toOrder.contains("asc"))
			    			{
			    				mainQuery.orderByAscending(toSort);
			    			}
			    			else if(toOrder.contains("desc"))
			    			{
			    				mainQuery.orderByDescending(toSort);
			    			}
			    			}
			    			else
			    			{
				    			mainQuery.orderByAscending("common");
			    			}
				            // Results of an earlier search or page load find a newer adapter and add nothing.
				            final TagArrayAdapter round = aAdpt;
				            mainQuery.findInBackground(new FindCallback<ParseObject>() {
				                public void done(List<ParseObject> usern, com.parse.ParseException e) {
				                	if (round != aAdpt)
				                		return;
				                    if (usern != null ) {
			                            for(int i = 0; i < usern.size(); i++)
			                            {
			                            	ParseObject u = usern.get(i);
			                            	String cid = u.getString("control_id").toString();
			                            	String common = u.getString("common").toString();
			                            	Date lastUpd = u.getUpdatedAt();
			                            	
			                            	String type = "tracker";
			    							// Here isBeacon is checked last, so it takes
			    							// precedence over isTempProbe and isDualBoard.
			    							if(u.getBoolean("isTempProbe"))
			    								type = "tempprobe";
			    							if(u.getBoolean("isDualBoard"))
			    								type = "dualboard";
			    							if(u.getBoolean("isBeacon"))
			    								type = "beacon";
			    							
			                            	int subCode = u.getInt("subsc_code");
			                            	ParseFile image = (ParseFile) u.get("image");
				                        	mac = u.getString("mac_addr") != null ? u.getString("mac_addr") : "";
				                        	tagList.add(new TagName(common, mac, subCode, cid, image, lastUpd.toString(), u.getObjectId(), type, u));
			                            }

				            	    		Log.d("Parse", "Search Complete");
											aAdpt.notifyDataSetChanged();
				                    } else {
				            	    	Log.d("Parse", e.toString() );
										aAdpt.notifyDataSetChanged();
				                    }
				                }
				            });
				        }
				    }
			    @Override
			    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			    }    
			    @Override
			    public void onTextChanged(CharSequence s, int start, int before, int count) {
			    }
			});
			// Button search behaves like the keyboard search: a substring match on control_id or
			// common, with a toast when the query returns.
			butSearch.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View clicked)
				{
					searchCrit = etSearch.getText().toString();
		        	 if(searchCrit != null)
				        {
				        	aAdpt = new TagArrayAdapter(tagList, getActivity(), getActivity());
				        	ls2.setAdapter(aAdpt);
				        	aAdpt.clearList();
				        	isLoading = true; // search results are not paged
				        	final String toOrder = SharedPrefUtil.getPref("order_by", getActivity().getApplicationContext());
				        	final String toSort = SharedPrefUtil.getPref("sort_by", getActivity().getApplicationContext());

							ParseQuery<ParseObject> pq1 = ParseQuery.getQuery("tag_register");
							pq1.whereContains("control_id", searchCrit);
							pq1.whereNotEqualTo("isBadge", true);
							pq1.whereEqualTo("show", true);

							ParseQuery<ParseObject> pq2 = ParseQuery.getQuery("tag_register");
							pq2.whereContains("common", searchCrit);
							pq2.whereNotEqualTo("isBadge", true);
							pq2.whereEqualTo("show", true);

				            List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
							queries.add(pq1);
							queries.add(pq2);
				        	
							ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
				            if(toSort != null && toOrder != null)
			    			{
			    			if(toOrder.contains("asc"))
			    			{
			    				mainQuery.orderByAscending(toSort);
			    			}
			    			else if(toOrder.contains("desc"))
			    			{
			    				mainQuery.orderByDescending(toSort);
			    			}
			    			}
			    			else
			    			{
				    			mainQuery.orderByAscending("common");
			    			}
				            // Results of an earlier search or page load find a newer adapter and add nothing.
				            final TagArrayAdapter round = aAdpt;
				            mainQuery.findInBackground(new FindCallback<ParseObject>() {
				                public void done(List<ParseObject> usern, com.parse.ParseException e) {
				                	if (round != aAdpt)
				                		return;
				                    if (usern != null ) {
			                            for(int i = 0; i < usern.size(); i++)
			                            {
			                            	ParseObject u = usern.get(i);
			                            	String cid = u.getString("control_id").toString();
			                            	String common = u.getString("common").toString();
			                            	Date lastUpd = u.getUpdatedAt();
			                            	
			                            	String type = "tracker";
			    							if(u.getBoolean("isTempProbe"))
			    								type = "tempprobe";
			    							if(u.getBoolean("isDualBoard"))
			    								type = "dualboard";
			    							if(u.getBoolean("isBeacon"))
			    								type = "beacon";
			    							
			                            	int subCode = u.getInt("subsc_code");
			                            	ParseFile image = (ParseFile) u.get("image");
				                        	mac = u.getString("mac_addr") != null ? u.getString("mac_addr") : "";
				                        	tagList.add(new TagName(common, mac, subCode, cid, image, lastUpd.toString(), u.getObjectId(), type, u));
			                            }

			                            Toast.makeText(getActivity(), "Search Complete", Toast.LENGTH_SHORT).show();
				            	    		Log.d("Parse", "Search Complete");
											aAdpt.notifyDataSetChanged();
				                    } else {
									Toast.makeText(getActivity(), "Search Complete", Toast.LENGTH_SHORT).show();
				            	    	Log.d("Parse", e.toString() );
										aAdpt.notifyDataSetChanged();
				                    }
				                }
				            });
				        }
				}

			});
	  }
	
	 @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
	      Bundle savedInstanceState) {
	    // The layout is inflated without attaching it, because the fragment manager adds the
	    // returned view to the container itself.
	    return inflater.inflate(
	        R.layout.activity_tag_inventory, container, false);
	  }
	  @Override
	  public void onSaveInstanceState(Bundle outState) 
	  {
	    super.onSaveInstanceState(outState);
	  }
	  @Override
	  public void onViewStateRestored(Bundle savedInstanceState) {
	    super.onViewStateRestored(savedInstanceState);
	  }
	@Override
	  public void onResume()
	  {
		// Clears any filter on every resume, so a filter chosen in the dialog lasts only until the
		// fragment is paused and resumed. The page query treats the empty string as no filter.
		SharedPrefUtil.putPref("filter_by", "", getActivity().getApplicationContext());
		super.onResume();
	  }
	 @Override
	 public void onPause()
	 {
		 // Invalidating the options menu makes the activity rebuild its menu, so items inflated by
		 // this fragment are reconsidered when it pauses.
		 getActivity().invalidateOptionsMenu();
		 new RemoteDataTask().cancel(true);
		 super.onPause();
	 }
	  @Override
	  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	  {
			super.onCreateOptionsMenu(menu, inflater);

	    inflater.inflate(R.menu.scanning, menu);
	  }
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item)
	  {
	      switch (item.getItemId()) 
	      {
	          // Builds the filter dialog. Five toggle buttons each open one section, and choosing
	          // a radio button in a section stores a filter_by value of the form prefix_value and
	          // reloads from page 0.
	          case R.id.action_filter:
	              //Code to display Filter for Tag inventory
	        	  LayoutInflater inflater = LayoutInflater.from(getActivity());
	        	  // The layout is inflated with a null root because it becomes the dialog's
	        	  // content view, not a child of this fragment.
	        	  final View layout = inflater.inflate(R.layout.d_filter, null);
	        	  final ToggleButton tbType = (ToggleButton)layout.findViewById(R.id.toggleButtonType);
	        	  final ToggleButton tbMake = (ToggleButton)layout.findViewById(R.id.toggleButtonMake);
	        	  final ToggleButton tbAType = (ToggleButton)layout.findViewById(R.id.toggleButtonAType);
	        	  final ToggleButton tbDept = (ToggleButton)layout.findViewById(R.id.toggleButtonDept);
	        	  final ToggleButton tbFeature = (ToggleButton)layout.findViewById(R.id.toggleButtonFeature);
	        	  final LinearLayout llType = (LinearLayout)layout.findViewById(R.id.llType);
	        	  final LinearLayout llMake = (LinearLayout)layout.findViewById(R.id.llMake);
	        	  final LinearLayout llModel = (LinearLayout)layout.findViewById(R.id.llModel);
	        	  final LinearLayout llAType = (LinearLayout)layout.findViewById(R.id.llAType);
	        	  final LinearLayout llDept = (LinearLayout)layout.findViewById(R.id.llDept);
	        	  final LinearLayout llFeature = (LinearLayout)layout.findViewById(R.id.llFeature);
	        	  Button bCancel = (Button)layout.findViewById(R.id.buttonCancel);
	        	  final RadioButton rbTracker = (RadioButton)layout.findViewById(R.id.radioButtonTracker);
	        	  final RadioButton rbTempProbe = (RadioButton)layout.findViewById(R.id.radioButtonTempProbe);
	        	  final RadioButton rbBeacon = (RadioButton)layout.findViewById(R.id.radioButtonBeacon);
	        	  final RadioButton rbLoc = (RadioButton)layout.findViewById(R.id.radioButtonLocation);
	        	  final RadioButton rbTemp = (RadioButton)layout.findViewById(R.id.radioButtonTemperature);
	        	  Button bShow = (Button)layout.findViewById(R.id.buttonShow);
	        	  
	        	  // Show clears filter_by to the empty string and reloads, so it lists every
	        	  // non-badge, visible tag.
	        	  bShow.setOnClickListener(new View.OnClickListener()
	        	  {

					@Override
					public void onClick(View clicked)
					{
						SharedPrefUtil.putPref("filter_by", "", getActivity().getApplicationContext());
						pagePos = 0;
						tagList.clear();
						aAdpt.clear();
						aAdpt.notifyDataSetChanged();
						runQuery();
						filterDiag.dismiss();
					}
	        	  });
	        	  // The toggles behave as mutually exclusive tabs. Checking one unchecks the
	        	  // others, which fires their listeners with false and hides their sections.
	        	  tbFeature.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

	        	        @Override
	        	        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) 
	        	        {

	        	            if(isChecked)
	        	            {
		  	        	        llFeature.setVisibility(View.VISIBLE);
		  	        	        tbMake.setChecked(false);
		  	        	        tbType.setChecked(false);
		  	        	        tbAType.setChecked(false);

		  	        	        tbDept.setChecked(false);
				        	  //Query Feature Settings
				        	  rbLoc.setOnClickListener(new View.OnClickListener()
				        	  {
	
								@Override
								public void onClick(View clicked)
								{
									// "feature_location" splits into the prefix "feature" and the
									// value "location". The page query then keeps only rows whose
									// subsc_rssi is true.
									SharedPrefUtil.putPref("filter_by", "feature_location", getActivity().getApplicationContext());
									pagePos = 0;
									tagList.clear();
									aAdpt.clear();
									aAdpt.notifyDataSetChanged();
									runQuery();
									filterDiag.dismiss();
								}
				        	  });
				        	  rbTemp.setOnClickListener(new View.OnClickListener()
				        	  {


								@Override
								public void onClick(View clicked)
								{
									SharedPrefUtil.putPref("filter_by", "feature_temp", getActivity().getApplicationContext());
									pagePos = 0;
									tagList.clear();
									aAdpt.clear();
									aAdpt.notifyDataSetChanged();
									runQuery();
									filterDiag.dismiss();
								}
				        	  });
	        	            }
	        	            else
	        	            {
				        	  llFeature.setVisibility(View.GONE);
	        	            }

	        	          }
	        	      }); 
	        	  tbType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

	        	        @Override
	        	        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) 
	        	        {

	        	            if(isChecked)
	        	            {
		  	        	        llType.setVisibility(View.VISIBLE);
		  	        	        tbMake.setChecked(false);
		  	        	        tbFeature.setChecked(false);
		  	        	        tbAType.setChecked(false);

		  	        	        tbDept.setChecked(false);
				        	  //Query Type Settings
				        	  rbTracker.setOnClickListener(new View.OnClickListener()
				        	  {
	
								@Override
								public void onClick(View clicked)
								{
									// The type values "type_tracker", "type_tempprobe" and
									// "type_beacon" map to the three type branches in
									// onPostExecute.
									SharedPrefUtil.putPref("filter_by", "type_tracker", getActivity().getApplicationContext());
									pagePos = 0;
									tagList.clear();
									aAdpt.clear();
									aAdpt.notifyDataSetChanged();
									runQuery();
									filterDiag.dismiss();
								}
				        	  });
				        	  rbTempProbe.setOnClickListener(new View.OnClickListener()
				        	  {


								@Override
								public void onClick(View clicked)
								{
									SharedPrefUtil.putPref("filter_by", "type_tempprobe", getActivity().getApplicationContext());
									pagePos = 0;
									tagList.clear();
									aAdpt.clear();
									aAdpt.notifyDataSetChanged();
									runQuery();
									filterDiag.dismiss();
								}
				        	  });
				        	  rbBeacon.setOnClickListener(new View.OnClickListener()
				        	  {


								@Override
								public void onClick(View clicked)
								{
									SharedPrefUtil.putPref("filter_by", "type_beacon", getActivity().getApplicationContext());
									pagePos = 0;
									tagList.clear();
									aAdpt.clear();
									aAdpt.notifyDataSetChanged();
									runQuery();
									filterDiag.dismiss();
								}
				        	  });
	        	            }
	        	            else
	        	            {
				        	  llType.setVisibility(View.GONE);
	        	            }

	        	          }
	        	      }); 
	        	  tbMake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

	        	        @Override
	        	        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) 
	        	        {
	
	        	            // Each time the toggle is checked, the old radio buttons are removed
	        	            // and the model list is fetched again, so the section reflects the
	        	            // server at that moment.
	        	            if(isChecked)
	        	            {
			        	        //Query Specific lists of data
			        	        llMake.removeAllViews();
			        	        tbType.setChecked(false);
			        	        tbAType.setChecked(false);
			        	        tbFeature.setChecked(false);

			        	        tbDept.setChecked(false);
			        	        // include("make") fetches the related make object with each model,
			        	        // so the label below can read its name without another request.
			        	        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("AssetModel");
		        	        	query.orderByAscending("make");
		        	        	query.include("make");
		        	        	query.findInBackground(new FindCallback<ParseObject>() {
		        	        		public void done(List<ParseObject> arrayObjs, ParseException pe) {

		        	        			if(arrayObjs != null && arrayObjs.size() > 0)
		        	        			{
		        	        				poMakes = arrayObjs;
		        	        				for(int i = 0; i < poMakes.size(); i++)
		        	        					{
		        	        						RadioButton rb = new RadioButton(layout.getContext());
		        	        						// The label reads "make name - model name". The tag
		        	        						// holds the model's object id, which the click
		        	        						// handler turns into "model_<id>".
		        	        						rb.setText(poMakes.get(i).getParseObject("make").getString("name")+" - "+poMakes.get(i).getString("name"));
		        	        						rb.setTag(poMakes.get(i).getObjectId());
		        	        						rb.setOnClickListener(new View.OnClickListener()
		        	        						{
		
														@Override
														public void onClick(View clicked)
														{
															SharedPrefUtil.putPref("filter_by", "model_"+clicked.getTag(), getActivity().getApplicationContext());
															pagePos = 0;
															tagList.clear();
															aAdpt.clear();
															aAdpt.notifyDataSetChanged();
															runQuery();
															filterDiag.dismiss();
														}
		        	        						});
		        	        						llMake.addView(rb);
		        	        						// The section is made visible only after its last
		        	        						// button is added. An empty or failed fetch
		        	        						// therefore adds nothing and leaves the section's
		        	        						// visibility unchanged.
		        	        						if(i==(poMakes.size()-1))
		        	        							llMake.setVisibility(View.VISIBLE);
		        	        					}
		        	        			}
		        	        		}
		        	        	});
	        	            }
	        	            else
	        	            {
	        	            	llMake.setVisibility(View.GONE);
	        	            }

	        	          }
	        	      }); 
	        	  tbAType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

	        	        @Override
	        	        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) 
	        	        {
	        	            if(isChecked)
	        	            {
			        	        //Query Specific lists of data
			        	        llAType.removeAllViews();
			        	        tbMake.setChecked(false);
			        	        tbType.setChecked(false);
			        	        tbFeature.setChecked(false);

			        	        tbDept.setChecked(false);
			        	        // Asset types are fetched unsorted, and each radio button stores
			        	        // the type's object id for an "assettyp_<id>" filter.
			        	        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("AssetType");
		        	        	query.findInBackground(new FindCallback<ParseObject>() {
		        	        		public void done(List<ParseObject> arrayObjs, ParseException pe) {

		        	        			if(arrayObjs != null && arrayObjs.size() > 0)
		        	        			{
		        	        				poAssetTypes = arrayObjs;
		        	        				for(int i = 0; i < poAssetTypes.size(); i++)
		        	        					{
		        	        						RadioButton rb = new RadioButton(layout.getContext());
		        	        						rb.setText(poAssetTypes.get(i).getString("name"));
		        	        						rb.setTag(poAssetTypes.get(i).getObjectId());
		        	        						rb.setOnClickListener(new View.OnClickListener()
		        	        						{
		
														@Override
														public void onClick(View clicked)
														{
															SharedPrefUtil.putPref("filter_by", "assettyp_"+clicked.getTag(), getActivity().getApplicationContext());
															pagePos = 0;
															tagList.clear();
															aAdpt.clear();
															aAdpt.notifyDataSetChanged();
															runQuery();
															filterDiag.dismiss();
														}
		        	        						});
		        	        						llAType.addView(rb);
		        	        						if(i==(poAssetTypes.size()-1))
		        	        							llAType.setVisibility(View.VISIBLE);
		        	        					}
		        	        			}
		        	        		}
		        	        	});
	        	            }
	        	            else
	        	            {
		        	        	llAType.setVisibility(View.GONE);
	        	            }
	        	          }
	        	      }); 
	        	  tbDept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

	        	        @Override
	        	        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) 
	        	        {

	        	            if(isChecked)
	        	            {
			        	        //Query Specific lists of data
			        	        llDept.removeAllViews();
			        	        tbMake.setChecked(false);
			        	        tbAType.setChecked(false);
			        	        tbFeature.setChecked(false);

			        	        tbType.setChecked(false);
			        	        // Departments are fetched the same way, and each one yields a
			        	        // "dept_<id>" filter value.
			        	        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("AssetDepartment");
		        	        	query.findInBackground(new FindCallback<ParseObject>() {
		        	        		public void done(List<ParseObject> arrayObjs, ParseException pe) {

		        	        			if(arrayObjs != null && arrayObjs.size() > 0)
		        	        			{
		        	        				poDepts = arrayObjs;
		        	        				for(int i = 0; i < poDepts.size(); i++)
		        	        					{
		        	        						RadioButton rb = new RadioButton(layout.getContext());
		        	        						rb.setText(poDepts.get(i).getString("name"));
		        	        						rb.setTag(poDepts.get(i).getObjectId());
		        	        						rb.setOnClickListener(new View.OnClickListener()
		        	        						{
		
														@Override
														public void onClick(View clicked)
														{
															SharedPrefUtil.putPref("filter_by", "dept_"+clicked.getTag(), getActivity().getApplicationContext());
															pagePos = 0;
															tagList.clear();
															aAdpt.clear();
															aAdpt.notifyDataSetChanged();
															runQuery();
															filterDiag.dismiss();
														}
		        	        						});
		        	        						llDept.addView(rb);
		        	        						if(i==(poDepts.size()-1))
		        	        							llDept.setVisibility(View.VISIBLE);
		        	        					}
		        	        			}
		        	        		}
		        	        	});
	        	            }
	        	            else
	        	            {
		        	        	llDept.setVisibility(View.GONE);
	        	            }
	        	          }
	        	      });
	        	  bCancel.setOnClickListener(new View.OnClickListener()
	        	  {

					@Override
					public void onClick(View clicked)
					{
						filterDiag.dismiss();
					}
	        		  
	        	  });
		    	// The dialog is shown right away and kept in filterDiag. The click handlers
		    	// dismiss it through that field, which is assigned before any of them can run.
		    	AlertDialog.Builder builderFilter = new AlertDialog.Builder(getActivity());
		    	builderFilter.setView(layout);
		    	builderFilter.setMessage("Select Filter");
				builderFilter.setOnCancelListener(new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						filterDiag.dismiss();
					}
		    	});
		    	filterDiag = builderFilter.show();
				break;
	      	case R.id.action_sort:
	              //Code to display Sort options for Tag list inventory
				CharSequence[] items = {"Common Name", "Control ID", "Creation Date"};
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			      builder.setTitle("Sort By");
			      // Passing -1 means no item starts checked. The user's choice is read back from
			      // the list view when a button is pressed.
			      builder.setSingleChoiceItems(items, -1, null);
			      builder.setPositiveButton("Set Ascending", new DialogInterface.OnClickListener()
				{
			          public void onClick(DialogInterface dialog, int whichButton) 
			          {
						// getCheckedItemPosition returns -1 when nothing was chosen. In that case
						// no case in the switch below matches, so nothing is reloaded.
						int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
						Log.d("AssetTracker", selectedPosition + "");
						if(selectedPosition > -1)
							dialog.dismiss();	    
						// order_by is stored before the switch, so even with no item selected the
						// ascending order is saved and used by the next query.
						SharedPrefUtil.putPref("order_by", "asc", getActivity().getApplicationContext());
			        	  
						switch(selectedPosition)
						{
							case 0:
								SharedPrefUtil.putPref("sort_by", "common", getActivity().getApplicationContext());
							  	pagePos = 0;
							    tagList.clear();
				        		aAdpt.clear();
								aAdpt.notifyDataSetChanged();
								runQuery();
								break;
							case 1:
								SharedPrefUtil.putPref("sort_by", "control_id", getActivity().getApplicationContext());
							  	pagePos = 0;
							    tagList.clear();
				        		aAdpt.clear();
								aAdpt.notifyDataSetChanged();
								runQuery();
								break;
							case 2:
								SharedPrefUtil.putPref("sort_by", "createdAt", getActivity().getApplicationContext());
							  	pagePos = 0;
							    tagList.clear();
				        		aAdpt.clear();
								aAdpt.notifyDataSetChanged();
								runQuery();
								break;
						}
					}
			      });
			      builder.setNeutralButton("Set Descending", new DialogInterface.OnClickListener()
				{
			          public void onClick(DialogInterface dialog, int whichButton) 
			          {  
						int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
						Log.d("AssetTracker", selectedPosition + "");
						if(selectedPosition > -1)
							dialog.dismiss();
						// Same as the ascending handler, but it stores "desc", which the queries
						// map to orderByDescending on the chosen field.
						SharedPrefUtil.putPref("order_by", "desc", getActivity().getApplicationContext());
			        	  
						switch(selectedPosition)
						{
							case 0:
								SharedPrefUtil.putPref("sort_by", "common", getActivity().getApplicationContext());
							  	pagePos = 0;
							    tagList.clear();
				        		aAdpt.clear();
								aAdpt.notifyDataSetChanged();
								runQuery();
								break;
							case 1:
								SharedPrefUtil.putPref("sort_by", "control_id", getActivity().getApplicationContext());
							  	pagePos = 0;
							    tagList.clear();
				        		aAdpt.clear();
								aAdpt.notifyDataSetChanged();
								runQuery();
								break;
							case 2:
								SharedPrefUtil.putPref("sort_by", "createdAt", getActivity().getApplicationContext());
							  	pagePos = 0;
							    tagList.clear();
				        		aAdpt.clear();
								aAdpt.notifyDataSetChanged();
								runQuery();
								break;
						}
			          }
			      });
			      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
			          public void onClick(DialogInterface dialog, int whichButton) 
			          {
					dialog.dismiss();
			          }
			      });

			      sortDiag = builder.create();

			      sortDiag.show();
	      		break;
	      }
		// Runs for every menu item, including ones not handled by the switch, and the method
		// reports every item as consumed by returning true.
		getActivity().invalidateOptionsMenu();
		
	      return true;
	  }
	  @Override
	  public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

	    // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
	    // this fragment.
	    setHasOptionsMenu(true);
	  }
	  /**
	   * Counts the non-badge, visible tags first and starts a page fetch only while pagePos is at
	   * most that count. Example with 45 tags: fetches start at 0, 20 and 40, the last one returns
	   * 5 rows, pagePos becomes 60, and the next call starts no task. The count ignores the
	   * current filter.
	   */
	  private void runQuery(){
		  // a load is in flight: reaching the list's end starts no second one
		  isLoading = true;
		  
    	ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("tag_register");
    	query.whereNotEqualTo("isBadge", true);
    	query.orderByDescending("createdAt");
    	query.whereEqualTo("show", true);
        query.countInBackground(new CountCallback() {
          public void done(int count, ParseException e) {
            	tagCount = count;
            	// If the count fails, count arrives as 0, so only a fetch from pagePos 0 is still
            	// started.
            	if(pagePos <= tagCount)
            	{
                // From Honeycomb on, the task runs on the thread-pool executor so it does not wait
                // behind other AsyncTasks on the serial executor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                		new RemoteDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);                	
                     } else {
                     new RemoteDataTask().execute();
                     }
            	}
	          }
	        });
	  }
	  //Class for updating tracker list asynchronously.
	    private class RemoteDataTask extends AsyncTask<Void, Void, Void> 
	    {
		    
	        /**
	         * Runs only another count query and stores the result in tagCount from its callback.
	         * The page itself is fetched in onPostExecute, on the main thread, through
	         * findInBackground.
	         */
	        @Override
	        protected Void doInBackground(Void... params) 
	        {
            	ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("tag_register");
            	query.whereNotEqualTo("isBadge", true);
            	query.orderByDescending("createdAt");
            	query.whereEqualTo("show", true);
                query.countInBackground(new CountCallback() {
                  public void done(int count, ParseException e) {
                    	tagCount = count;
                  }
                });
	            return null;
	        }

	        @Override
	        protected void onPreExecute()
	        {
	        	// Shows the refresh spinner and a progress dialog and marks a load as in flight.
	        	// Both are cleared in the page query callback.
	        	mSwipeRefreshLayout.setRefreshing(true);
	        	isLoading = true;
	            // A NullPointerException while creating the dialog is caught and ignored. pDialog
	            // then keeps its previous value, which the callback later dismisses.
	            try{
	            	pDialog =ProgressDialog.show(getActivity(), "","Loading...", true);
	    			pDialog.setCancelable(true);
	            	pDialog.show();
	            }catch(NullPointerException npe)
	            {
	            	
	            }
	            super.onPreExecute();
	        }

	        @Override
	        protected void onProgressUpdate(Void... values)
	        {
	            super.onProgressUpdate(values);
        	}

	        @Override
	        protected void onPostExecute(Void result)
	        {
	        	// Nothing is shown once the fragment has left its activity.
	        	if (getActivity() == null)
	        		return;
        		// Only the first completed page binds a new adapter over tagList. Later pages
        		// append to tagList and notify the adapter already attached.
        		if(!isPop)
        		{
		        	aAdpt = new TagArrayAdapter(tagList, getActivity(), getActivity());
		        	ls2.setAdapter(aAdpt);
        		}
	    		
        		// Preferences are read at fetch time, so a sort or filter stored just before
        		// runQuery applies to this page.
        		String toOrder = SharedPrefUtil.getPref("order_by", getActivity().getApplicationContext());
	        	String toSort = SharedPrefUtil.getPref("sort_by", getActivity().getApplicationContext());
	    		String toFilter = SharedPrefUtil.getPref("filter_by", getActivity().getApplicationContext());

	        	ParseQuery<ParseObject> query = ParseQuery.getQuery("tag_register");
	    		query.whereEqualTo("show", true);
	    		query.whereNotEqualTo("isBadge", true);
	    		// Example: with pagePos 20 and pageSkip 20 this fetches rows 20 through 39 of the
	    		// filtered, ordered result.
	    		query.setSkip(pagePos);
	    		query.setLimit(pageSkip);
	    		if(toFilter != null && !toFilter.isEmpty())
	    		{
	    			// The stored value is split on "_". The prefix picks the branch and the second
	    			// part is the value. Example: "dept_abc" filters department to the
	    			// AssetDepartment with id "abc". Values with no "_", other than the empty
	    			// string, would throw when filterStr[1] is read.
	    			String[] filterStr = toFilter.split("_");
	    			if(filterStr[0].contains("type"))
	    			{
	    				// The type branches test the value with contains. "tempprobe" does not
	    				// contain "tracker", so it reaches the second branch, and "beacon" reaches
	    				// the third.
	    				if(filterStr[1].contains("tracker"))
	    				{
	    					query.whereNotEqualTo("isTempProbe", true);
	    					query.whereNotEqualTo("isBeacon", true);
	    				}
	    				else if(filterStr[1].contains("tempprobe"))
	    				{
	    					// Temperature probes are selected by their bUuid pointer equal to one
	    					// fixed BeaconUUID object. The beacon branch excludes that same
	    					// object.
	    					query.whereEqualTo("bUuid", ParseObject.createWithoutData("BeaconUUID", "TJHJ70JL5H"));
	    				}
	    				else if(filterStr[1].contains("beacon"))
	    				{
	    					query.whereNotEqualTo("isTempProbe", true);
	    					query.whereNotEqualTo("bUuid", ParseObject.createWithoutData("BeaconUUID", "TJHJ70JL5H"));
	    					query.whereEqualTo("isBeacon", true);
	    				}
					}
					else if(filterStr[0].contains("feature"))
					{
						// "feature_temp" reaches the second check because "temp" does not contain
						// "location".
						if(filterStr[1].contains("location"))
							query.whereEqualTo("subsc_rssi", true);
						else if(filterStr[1].contains("temp"))
							query.whereEqualTo("subsc_temp", true);
					}
					else if(filterStr[0].contains("model"))
					{
							// Filters by pointer: a ParseObject created without data stands in for
							// the AssetModel with that id, so no fetch of the model is needed.
							query.whereEqualTo("model", ParseObject.createWithoutData("AssetModel", filterStr[1]));
					}
					else if(filterStr[0].contains("assettyp"))
					{
						query.whereEqualTo("asset_type", ParseObject.createWithoutData("AssetType", filterStr[1]));
					}
					else if(filterStr[0].contains("dept"))
					{
						query.whereEqualTo("department", ParseObject.createWithoutData("AssetDepartment", filterStr[1]));
					}
				}
    			// With no stored sort, this query orders by common ascending. The createdAt
    			// ordering used for counting does not apply here.
    			if(toSort != null && toOrder != null)
    			{
    			if(toOrder.contains("asc"))
    			{
    				query.orderByAscending(toSort);
    			}
    			else if(toOrder.contains("desc"))
    			{
    				query.orderByDescending(toSort);
    			}
    			}
    			else
    			{
	    			query.orderByAscending("common");
    			}
	        	// Results of an earlier search or page load find a newer adapter and add nothing.
	        	final TagArrayAdapter round = aAdpt;
	        	query.findInBackground(new FindCallback<ParseObject>() {
		        	public void done(List<ParseObject> usern, com.parse.ParseException e) {
		        		if (round != aAdpt)
		        			return;
		                if (usern != null ) 
		                {
		                    // Each returned row becomes a TagName appended to tagList in query
		                    // order, so pages stay in the order the server returned them.
		                    for(int i = 0; i < usern.size(); i++)
		                    {
		                    	Log.d("AssetTracker", usern.size() + "");
		                    	ParseObject u = usern.get(i);
		                    	String cid = u.getString("control_id").toString();
		                    	String common = u.getString("common").toString();
		                    	int subCode = u.getInt("subsc_code");
		                    	if(u.getString("mac_addr") != null)
		                    		mac = u.getString("mac_addr").toString();  
		                    	else
		                    		mac = "";

		                    	String type = "tracker";
								// The flags are checked in sequence and each later match
								// overwrites type, so a row marked as both a beacon and a dual
								// board is labelled "beacon".
								if(u.getBoolean("isTempProbe"))
		                    		type = "tempprobe";
								if(u.getBoolean("isDualBoard"))
		                    		type = "dualboard";
								if(u.getBoolean("isBeacon"))
		                    		type = "beacon";
	                        	Date lastUpd = u.getUpdatedAt();
		                    	tagList.add(new TagName(common, mac, subCode, cid, u.getParseFile("image"), lastUpd.toString(), u.getObjectId(), type, u));
		                    }
	                        // pagePos advances only when a list came back. Example: 0 becomes 20,
	                        // so the next scroll-triggered fetch skips the rows already shown.
	                        pagePos = pageSkip+pagePos;
	                    	aAdpt.notifyDataSetChanged();
				        	mSwipeRefreshLayout.setRefreshing(false);
				        	// Ends the loading state begun in onPreExecute. isLoading returns to
				        	// false so the scroll listener can request the next page.
				        	pDialog.dismiss();
				        	isPop = true;
				        	isLoading = false;
		                } else {
	                    	// On failure pagePos is unchanged, so the next attempt asks for the
	                    	// same page again. isPop still becomes true, so the adapter is not
	                    	// rebuilt afterwards.
	                    	aAdpt.notifyDataSetChanged();
				        	mSwipeRefreshLayout.setRefreshing(false);
				        	pDialog.dismiss();
				        	isLoading = false;
		                    isPop = true;
		                }
		            }
		        });
	        }
	    }

}
