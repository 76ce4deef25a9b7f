/*
 * Shows an admin screen that lists pending access requests from the Parse "Request" class and lets
 * the admin deny or accept each one from a long-press menu. Loading is two-stage: one query finds
 * requests that have a "user" pointer, then one user query per request appends a RequestName row
 * to requestList, which backs the RequestArrayAdapter. Deny deletes the Request object and then
 * its row. Accept first adds the user, looked up by username, to the "users" relation of the role
 * whose objectId is stored under "domainId" in shared preferences, and deletes the request only
 * after that save succeeds. Two buttons open the tag and location screens.
 */
package com.quavarel.companion.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.quavarel.companion.MngLoc;
import com.quavarel.companion.MngTag;
import com.quavarel.companion.R;
import com.quavarel.companion.RequestArrayAdapter;
import com.quavarel.companion.RequestName;
import com.quavarel.companion.SharedPrefUtil;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class AdminSettings extends Activity {
    private Button bMngTag,bMngLoc, bToggleDomAcc, bSet;
    private ListView lvDomAcc;
    private boolean reqExp;
    private int reqCount = 0;
    /**
     * Backing list handed to the adapter in requestFill, so rows appended here appear after
     * notifyDataSetChanged, and aAdpt.remove also takes rows out of this list.
     */
    List<RequestName>requestList = new ArrayList<RequestName>();
    /**
     * Created in requestFill and used by the context menu handlers to turn a long-pressed position
     * into its RequestName.
     */
    RequestArrayAdapter aAdpt;
    private AlertDialog m_message = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById lookups below, or they find no views.
        setContentView(R.layout.activity_admin_settings);

        /* Get control handles */
        bMngTag = (Button) findViewById(R.id.buttonManageTags);
        bMngLoc = (Button) findViewById(R.id.buttonManageLoc);
        bToggleDomAcc = (Button) findViewById(R.id.buttonDomReq);
        lvDomAcc = (ListView) findViewById(R.id.listViewUserReq);
        bSet = (Button) findViewById(R.id.buttonSet);

        /* List view for User requests */
        /*get all requests that have an existing parse user associated with them*/
        requestFill();

        // Registering the list makes a long press call onCreateContextMenu, and the chosen item
        // then carries the row position used in onContextItemSelected.
        registerForContextMenu(lvDomAcc);

        /* Launch Manage Locations Activity */
        bMngLoc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(AdminSettings.this, MngLoc.class);
                startActivity(intent);
            }
        });
        /* Launch Manage Tags Activity */
        bMngTag.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(AdminSettings.this, MngTag.class);
                startActivity(intent);
            }
        });
        bToggleDomAcc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });
        bSet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });
    }

    /*requestFill is called in onCreate, it will fill the request list for the listview*/
    private void requestFill(){
        // The adapter is attached before the query starts, so the list shows empty at first and
        // grows as each user callback adds a row.
        aAdpt = new RequestArrayAdapter(requestList, AdminSettings.this);
        lvDomAcc.setAdapter(aAdpt);


        ParseQuery<ParseObject> reqQuery = ParseQuery.getQuery("Request");
        // Requests without a "user" pointer are left out, since each row needs a user to resolve.
        reqQuery.whereExists("user");
        reqQuery.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // On failure objects is null and the exception is logged; an empty result adds no
                // rows.
                if (objects != null) {

                    for (int i = 0; i < objects.size(); i++) {
                        /*get the time of the object and convert to string*/
                        final String strDate = objects.get(i).getCreatedAt().toString();

                        /*get the object id to remove request when accepted or denied*/
                        final String reqId = objects.get(i).getObjectId();

                        // Only the pointer's objectId is read here; the user's name and email come
                        // from the second query below.
                        ParseUser userID = objects.get(i).getParseUser("user");
                        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
                        userQuery.whereEqualTo("objectId", userID.getObjectId());

                        // One query is issued per request, and each callback appends its own row,
                        // so rows come in the order the queries finish and may not follow request
                        // order.
                        userQuery.getFirstInBackground(new GetCallback<ParseUser>() {

                            @Override
                            public void done(ParseUser object, ParseException e) {
                                // A user that cannot be found adds no row, but the adapter is
                                // still refreshed.
                                if (object != null) {
                                    Log.d("Parse", object.getObjectId() + ", " + object.getEmail() + ", " + reqId);
                                    // The row keeps the username, which the Accept path later uses
                                    // to look the user up again, and the request id, which both
                                    // Deny and Accept use to delete the Request. For example,
                                    // three requests give three user queries, three appended rows
                                    // and three refreshes.
                                    requestList.add(new RequestName(object.getUsername(), object.getEmail(), strDate, reqId, object.getObjectId(), false));
                                } else {
                                    Log.d("ParseUser", e.toString());
                                }
                                aAdpt.notifyDataSetChanged();
                            }
                        });
                    }
                } else {
                    Log.d("Parse", e.toString());
                }
            }
        });
    }
    /*
	 * Context (long-press) menu options for a user access request
	 * 3 options: cancel deny accept
	 */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        ListView view = (ListView)v;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        menu.setHeaderTitle("User Access Request");

        super.onCreateContextMenu(menu, v, menuInfo);
        // The item ids 0, 1 and 2 here are the cases handled in onContextItemSelected.
        menu.add(0,0,0,"Cancel");
        menu.add(0,1,1,"Deny");
        menu.add(0,2,2,"Accept");

    }
    /*
     * processing of the chosen context menu item
     * (non-Javadoc)
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Cancel does nothing; Deny and Accept each start a chain of background Parse calls and
        // return at once, so the row disappears only later, when the delete callback runs.
        switch(item.getItemId())
        {
		/* cancel -- don't do anything */
            case 0:
                break;
		/* deny -- remove request and don't add to domain */
            case 1:
                // The menu info holds the position of the row that was long-pressed.
                AdapterView.AdapterContextMenuInfo denyInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

			/* get the name of the object at the index */
                final RequestName denyRequestList = aAdpt.getItem(denyInfo.position);

                final String dreqId = denyRequestList.getReqId();

                ParseQuery<ParseObject> denyReq = new ParseQuery<ParseObject>("Request");
                // The Request is fetched again by its stored id before it can be deleted.
                denyReq.whereEqualTo("objectId", dreqId);
                denyReq.getFirstInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        // If the request is no longer found, nothing is deleted and the row stays
                        // in the list.
                        if (object == null) {
                            return;
                        }
                        // The server record is removed, then its row.
                        object.deleteInBackground(new DeleteCallback() {
                            @Override
                            public void done(ParseException e) {
                                Log.d("Parse", "Removed item " + dreqId);
                                // ArrayAdapter.remove takes the row out of requestList and
                                // refreshes the list view.
                                aAdpt.remove(denyRequestList);
                            }
                        });
                    }
                });
                break;
		/* accept -- remove request and add to domain */
            case 2:
                AdapterView.AdapterContextMenuInfo acceptinfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

			/* get the name of the object at the index */
                final RequestName requestList = aAdpt.getItem(acceptinfo.position);
			/* get the object ID of the selected item */
                final String reqId = requestList.getReqId();
                // The user is found by this username below, so it must match the username stored
                // when the row was built.
                final String ObjName = requestList.getName();
                
                // The role lookup uses the domain id kept in shared preferences, so accepting only
                // works once that value holds a role's objectId.
                String domainId = SharedPrefUtil.getPref("domainId", getApplicationContext());
                ParseQuery<ParseRole> roleQuery = ParseRole.getQuery();
                roleQuery.whereEqualTo("objectId", domainId);

                roleQuery.getFirstInBackground(new GetCallback<ParseRole>(){
                    @Override
                    public void done(final ParseRole object, ParseException e) {
                        // When no role matches, the exception is logged and the request stays
                        // untouched.
                        if (object != null) {
                            Log.d("Parse", object.getObjectId());
                            ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
                            userQuery.whereEqualTo("username", ObjName);
                            userQuery.getFirstInBackground(new GetCallback<ParseUser>(){
                                @Override
                                public void done(final ParseUser user, ParseException e) {
                                    // When no user has this username, nothing is saved and the
                                    // request and its row remain.
                                    if(user != null) {
                                        Log.d("Parse", user.getUsername());
                                        // The user is added to the role's "users" relation, which
                                        // is only written to the server by the save below.
                                        final ParseRelation<ParseUser> roleRel = object.getRelation("users");
                                        roleRel.add(user);
                                        // The request is deleted inside the save callback, so it
                                        // runs after the save finishes, and only when it succeeded.
                                        object.saveInBackground(new SaveCallback() { 
                                            @Override
                                            public void done(ParseException e) {
                                                // On a failed save the request is kept, so the admin
                                                // can try again from the same row.
                                                if (e != null) {
                                                    Log.d("Parse", e.toString());
                                                    return;
                                                }
                                                Log.d("Parse", "Added " + user.getUsername() + " to Domain!");
                                                /*remove the object from request parse db since its now in domain*/
                                                ParseQuery<ParseObject> remReq = new ParseQuery<ParseObject>("Request");
                                                // As in Deny, the request is fetched by id and
                                                // deleted, then its row is dropped from the adapter.
                                                remReq.whereEqualTo("objectId", reqId);
                                                remReq.getFirstInBackground(new GetCallback<ParseObject>(){
                                                    @Override
                                                    public void done(ParseObject object, ParseException e) {
                                                        if (object == null) {
                                                            return;
                                                        }
                                                        object.deleteInBackground(new DeleteCallback() {
                                                            @Override
                                                            public void done(ParseException e) {
                                                                Log.d("Parse", "Removed item " + reqId);
                                                                aAdpt.remove(requestList);
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        });

                                    }
                                }
                            });
                        } else {
                            Log.d("Parse", e.toString());
                        }
                    }
                });

                break;
            default:
                // Ids not handled here go to the default handling.
                return super.onContextItemSelected(item);
        }
        // True tells the framework the chosen item was handled.
        return true;
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.admin_settings, menu);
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
            // The settings item is reported as handled without doing anything else.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
