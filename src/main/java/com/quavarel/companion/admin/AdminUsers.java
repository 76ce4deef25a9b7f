/*
 * Admin fragment that lists either pending access requests or the current domain members, both
 * read from Parse, and lets the admin act on a row through a context menu. requestFill and
 * membersFill each attach a fresh adapter over a fresh list, then run nested background queries
 * that add one row per finished callback. isReqView records which list is showing and decides
 * which context menu items appear. The options menu switches between the two lists or opens a
 * dialog that creates a connect account. The context actions deny, accept or change admin rights
 * through Parse, and each one refreshes the matching list when its callback returns.
 */
package com.quavarel.companion.admin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavarel.companion.R;
import com.quavarel.companion.RequestArrayAdapter;
import com.quavarel.companion.RequestName;
import com.quavarel.companion.SharedPrefUtil;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseRole;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists User Requests as well as Current MemberList
 */
public class AdminUsers extends Fragment {

    /**
     * The list the shown view is built on; each fill method replaces it and rebuilds it from Parse
     * results, so callbacks of an earlier fill add to the old list only.
     */
    List<RequestName> requestList = new ArrayList<>();
    /**
     * Replaced on each fill; the context handlers read the pressed row from it by menu position.
     */
    RequestArrayAdapter aAdpt;
    /**
     * Set to true by requestFill and false by membersFill before their queries start, so the
     * context menu matches the title even while rows are still loading.
     */
    boolean isReqView = false;
    /**
     * The dialog that createConnect shows; stays null until builder.show returns. The dismiss
     * handlers read this field when they fire.
     */
    AlertDialog m_connect = null;
    private ListView lvReqUsrs;
    private TextView tvTitle;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        lvReqUsrs = (ListView) getActivity().findViewById(R.id.listViewReqUsrs);
        tvTitle = (TextView) getActivity().findViewById(R.id.textViewUserTitle);

        // The request list is the first view shown. Registering the list view makes a long press
        // on a row call onCreateContextMenu.
        requestFill();
        registerForContextMenu(lvReqUsrs);
    }


    /**
     * Reads domainId from shared preferences and finds the role with that objectId. It then lists
     * the role's users in username order and fetches each user again by objectId to build a row.
     * The per-user fetches finish independently, so the final row order need not follow the
     * username order.
     */
    private void membersFill() {
        tvTitle.setText("Members List");
        // A new adapter over a new list is attached; rows come back one at a time as each callback
        // adds to the list.
        final List<RequestName> rows = requestList = new ArrayList<>();
        aAdpt = new RequestArrayAdapter(requestList, getActivity());
        lvReqUsrs.setAdapter(aAdpt);
        aAdpt.clear();
        requestList.clear();
        String dId = SharedPrefUtil.getPref("domainId", getActivity()
                .getBaseContext());

        isReqView = false;

        ParseQuery<ParseRole> query = ParseRole.getQuery();
        query.whereEqualTo("objectId", dId);
        query.getFirstInBackground(new GetCallback<ParseRole>() {
            public void done(ParseRole parseRole, ParseException e) {
                // A null role means the lookup failed or matched nothing; the list stays empty and
                // only a log line is written.
                if (parseRole == null) {
                    Log.d("Parse", e.toString());
                    return;
                }
                ParseRelation<ParseUser> users = parseRole.getUsers();
                ParseQuery<ParseUser> userQuery = users.getQuery();
                // Users with isConnect set to true are left out; createConnect sends that same
                // flag when it creates an account.
                userQuery.whereNotEqualTo("isConnect", true);
                userQuery.orderByAscending("username");
                userQuery.findInBackground(new FindCallback<ParseUser>() {
                    @Override
                    public void done(List<ParseUser> objects, ParseException e) {
                        if (objects != null) {
                            for (int i = 0; i < objects.size(); i++) {
                                // The user's creation time, as Date.toString text.
                                final String strDate = objects.get(i).getCreatedAt()
                                        .toString();
                                // In member rows, reqId holds the user's own objectId, so getReqId
                                // and getUserId carry the same value; cases 3 and 4 of
                                // onContextItemSelected send getReqId as userId.
                                final String reqId = objects.get(i).getObjectId();
                                ParseUser userID = objects.get(i);
                                Log.d("users", objects.get(i).getObjectId());
                                ParseQuery<ParseUser> userQuery = ParseUser
                                        .getQuery();
                                userQuery.whereEqualTo("objectId", userID.getObjectId());
                                userQuery.getFirstInBackground(new GetCallback<ParseUser>() {
                                    public void done(ParseUser object, ParseException e) {
                                        if (object != null) {
                                            Log.d("Parse", object.getObjectId() + ", " + object.getEmail() + ", " + reqId);
                                            boolean isAdmin = false;
                                            // isAdmin stays false when the user has no such field
                                            try {
                                                isAdmin = object.getBoolean("isAdmin");
                                            } catch (NullPointerException npe) {

                                            }
                                            // Rows are appended as callbacks finish, to the
                                            // list of this fill.
                                            rows.add(new RequestName(object.getUsername(), object.getEmail(), strDate, reqId, object.getObjectId(), isAdmin));
                                        } else {
                                            Log.d("ParseUser", e.toString());
                                        }
                                        // Runs whether or not the fetch succeeded, so each
                                        // callback refreshes the rows added so far.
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
        });
    }

    /**
     * Finds Request objects that point to a user and fetches each of those users by objectId. Each
     * row holds the Request's objectId as reqId and the user's objectId as user id, which the Deny
     * and Accept actions rely on.
     */
    private void requestFill() {
        tvTitle.setText("User Requests");
        // Same reset as membersFill: new adapter, new list, then rows added as each callback
        // returns.
        final List<RequestName> rows = requestList = new ArrayList<>();
        aAdpt = new RequestArrayAdapter(requestList, getActivity());
        lvReqUsrs.setAdapter(aAdpt);
        aAdpt.clear();
        requestList.clear();

        isReqView = true;

        ParseQuery<ParseObject> reqQuery = ParseQuery.getQuery("Request");
        // Only requests with a user field are returned, so getParseUser below has a user pointer
        // to read.
        reqQuery.whereExists("user");
        reqQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (objects != null) {
                    for (int i = 0; i < objects.size(); i++) {
                        final String strDate = objects.get(i).getCreatedAt().toString();
                        final String reqId = objects.get(i).getObjectId();
                        ParseUser userID = objects.get(i).getParseUser("user");
                        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
                        userQuery.whereEqualTo("objectId", userID.getObjectId());
                        userQuery.orderByAscending("username");
                        userQuery.getFirstInBackground(new GetCallback<ParseUser>() {
                            public void done(ParseUser object, ParseException e) {
                                if (object != null) {
                                    Log.d("Parse", object.getObjectId() + ", " + object.getEmail() + ", " + reqId);
                                    // The admin flag is false here because this view's context
                                    // menu never reads it.
                                    rows.add(new RequestName(object.getUsername(), object.getEmail(), strDate, reqId, object.getObjectId(), false));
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

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        ListView view = (ListView) v;
        super.onCreateContextMenu(menu, v, menuInfo);

        // Items 0 to 2 appear only in the request view and items 3 and 4 only in the member view;
        // onContextItemSelected dispatches on these ids.
        if (isReqView) {
            menu.setHeaderTitle("User Access Request");

            menu.add(0, 0, 0, "Cancel");
            menu.add(0, 1, 1, "Deny");
            menu.add(0, 2, 2, "Accept");
        } else {
            menu.setHeaderTitle("Member Options");

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int pos = info.position;
            // Indexes the field list, which is the list the current adapter wraps, so the position
            // names the row that was pressed.
            boolean isAdmin = requestList.get(pos).getAdmin();
            if (isAdmin) {
                menu.add(0, 3, 0, "Remove Admin Rights");
            } else {
                menu.add(0, 4, 0, "Enable Admin Rights");
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clears any items already in the menu, so only this fragment's menu items are shown.
        menu.clear();
        inflater.inflate(R.menu.menu_admin_users, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_members:
                membersFill();
                break;
            case R.id.action_create_connect:
                createConnect();
                break;
            case R.id.action_show_req:
                requestFill();
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a dialog with username and password fields. Create looks up the domain role, then
     * calls the createUser cloud function with the username, password, role objectId and isConnect
     * true. Create dismisses the dialog only on success, so the admin can correct the input after
     * an error.
     */
    private void createConnect() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(R.layout.d_newuser, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setMessage("Create Connect Account");

        // The button with id buttonCncl is the one that creates the account, and buttonC cancels.
        Button bCreate = (Button) layout.findViewById(R.id.buttonCncl);
        Button bCancel = (Button) layout.findViewById(R.id.buttonC);
        final EditText etDt = (EditText) layout.findViewById(R.id.editTextUser);
        final EditText etPass = (EditText) layout.findViewById(R.id.editTextPassword);


        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                m_connect.dismiss();
            }
        });

        bCreate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                final String domainId = SharedPrefUtil.getPref("domainId", getActivity());
                ParseQuery<ParseRole> queryRole = ParseRole.getQuery();
                queryRole.whereEqualTo("objectId", domainId);
                queryRole.getFirstInBackground(new GetCallback<ParseRole>() {

                    @Override
                    public void done(ParseRole object, ParseException e) {
                        if (object == null) {
                            // The callback can arrive after the fragment has been detached, so the
                            // toast is shown only while an activity exists.
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                            return;
                        }
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("username", etDt.getText().toString());
                        params.put("pass", etPass.getText().toString());
                        params.put("domain", object.getObjectId());
                        params.put("isConnect", true);
                        ParseCloud.callFunctionInBackground("createUser", params,
                                new FunctionCallback<String>() {
                                    public void done(String id, ParseException e) {
                                        if (getActivity() == null)
                                            return;
                                        if (e == null) {
                                            Toast.makeText(getActivity(),
                                                    "User Creation Successful!", Toast.LENGTH_LONG).show();

                                            m_connect.dismiss();
                                        } else {
                                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                    }
                });
            }
        });

        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_connect.dismiss();
            }
        });

        // show builds the dialog, displays it and returns it. The listeners above read m_connect
        // only when they fire, which is after this assignment.
        m_connect = builder.show();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_admin_users, container, false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.d("context", item.getItemId() + "");

        switch (item.getItemId()) {
            // Cancel does nothing, but it still falls through to return true, so the selection
            // counts as handled.
            case 0:
                // Cancel case
                break;
            case 1:
                // Deny Case
                final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                        .getMenuInfo();
                // This local requestList is a single row and hides the field of the same name.
                RequestName requestList = aAdpt.getItem(info.position);
                final String gObjId = requestList.getReqId();
                ParseQuery<ParseObject> remReq = new ParseQuery<ParseObject>(
                        "Request");
                remReq.whereEqualTo("objectId", gObjId);
                // The Request is fetched by its objectId and then deleted.
                remReq.getFirstInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        if (object == null) {
                            Log.d("Parse", e.toString());
                            return;
                        }
                        // The list is refreshed after the delete, so the denied request goes.
                        object.deleteInBackground(new DeleteCallback() {
                            public void done(ParseException e) {
                                Log.d("Parse", "Removed item " + gObjId);
                                if (getActivity() != null)
                                    requestFill();
                                return;
                            }
                        });

                    }
                });
                break;
            case 2:
                // Join Case
                final AdapterView.AdapterContextMenuInfo info2 = (AdapterView.AdapterContextMenuInfo) item
                        .getMenuInfo();
                RequestName requestList2 = aAdpt.getItem(info2.position);
                String reqId = requestList2.getReqId();
                final String ObjName = requestList2.getName();
                requestList2.getUserId();
                HashMap<String, Object> params2 = new HashMap<String, Object>();
                // Only the Request's objectId is sent to the joinUser cloud function.
                params2.put("reqId", reqId);

                ParseCloud.callFunctionInBackground("joinUser", params2,
                        new FunctionCallback<String>() {
                            public void done(String id, ParseException e) {
                                if (getActivity() == null)
                                    return;
                                if (e == null) {
                                    Toast.makeText(getActivity(),
                                            ObjName + "is added to domain!", Toast.LENGTH_LONG)
                                            .show();
                                    // The request list is reloaded on success and on error, so it
                                    // reflects the server state either way.
                                    requestFill();


                                } else {
                                    Toast.makeText(getActivity(),
                                            "Error joining user", Toast.LENGTH_LONG).show();
                                    Log.d("admin", e.getMessage());
                                    requestFill();
                                }
                            }
                        });

                break;
            case 3:
                Log.d("admin", "removing admin");
                final AdapterView.AdapterContextMenuInfo info3 = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                final RequestName reqList = aAdpt.getItem(info3.position);
                String id = reqList.getReqId();
                HashMap<String, Object> param = new HashMap<String, Object>();
                // userId gets getReqId, which in member rows is the user's objectId, set when
                // membersFill builds the row.
                param.put("userId", id);
                // toAdmin false removes admin rights; case 4 sends true to grant them.
                param.put("toAdmin", false);
                ParseCloud.callFunctionInBackground("SetAdmin", param, new FunctionCallback<String>() {
                            public void done(String id, ParseException e) {
                                if (getActivity() == null)
                                    return;
                                if (e == null) {
                                    Toast.makeText(getActivity(),
                                            reqList.getName() + "is Given Admin Rights!", Toast.LENGTH_LONG).show();
                                    // The member list is reloaded on both paths, so the row's
                                    // admin flag and menu item match the server.
                                    membersFill();
                                } else {
                                    Toast.makeText(getActivity(),
                                            "Error setting Admin Rights", Toast.LENGTH_LONG).show();
                                    Log.d("admin", e.getMessage());
                                    membersFill();
                                }
                            }
                        }
                );
                break;
            case 4:
                Log.d("admin", "enabling admin");
                final AdapterView.AdapterContextMenuInfo info4 = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                final RequestName reqList2 = aAdpt.getItem(info4.position);
                String id2 = reqList2.getReqId();
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("userId", id2);
                // Same call as case 3 with toAdmin true. The list is reloaded afterwards so the
                // row's menu switches to the remove item.
                params.put("toAdmin", true);

                ParseCloud.callFunctionInBackground("SetAdmin", params,
                        new FunctionCallback<String>() {
                            public void done(String id, ParseException e) {
                                if (getActivity() == null)
                                    return;
                                if (e == null) {
                                    Toast.makeText(getActivity(),
                                            reqList2.getName() + "is Given Admin Rights!", Toast.LENGTH_LONG).show();
                                    membersFill();

                                } else {
                                    Toast.makeText(getActivity(),
                                            e.getMessage(), Toast.LENGTH_LONG).show();
                                    Log.d("admin", e.getMessage());
                                    membersFill();

                                }
                            }
                        });
                break;
            default:
                // Items not created by this fragment are passed to the superclass, which decides
                // the result.
                return super.onContextItemSelected(item);
        }
        return true;
    }
}
