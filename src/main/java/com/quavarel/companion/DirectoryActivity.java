package com.quavarel.companion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseRole;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists users of the current domain role, excluding the signed-in user and anyone with isConnect
 * true, and opens a message screen for a tapped name.
 */
public class DirectoryActivity extends Activity
{
    List<DirectoryName> directoryList = new ArrayList<DirectoryName>();
    DirectoryArrayAdapter aAdpt;
    ListView lvDir;
    List<String> nameList;
    List<String> idList;
    List<ParseFile> imgList;
    TimerTask tTask;
    Timer timer = new Timer();
    /**
     * Size of the last loaded user list; onResume compares the server count with it to decide
     * whether to reload.
     */
    int userSize = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Inflate & layout the directory list
        setContentView(R.layout.activity_directory);
        //Attach our variables to the layout
        connectedViews();
    }

    private void connectedViews()
    {
        lvDir = (ListView) findViewById(R.id.listViewDirectory);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d("count", "getting Count");

        // The domain id selects the ParseRole whose "users" relation is the directory.
        String domId = SharedPrefUtil.getPref("domainId",
                getBaseContext());

        ParseQuery<ParseRole> role = ParseRole.getQuery();
        role.whereEqualTo("objectId", domId);

        //Only reload the directory when the number of users has changed
        role.getFirstInBackground(new GetCallback<ParseRole>()
        {
            @Override
            public void done(ParseRole parseRole, ParseException e)
            {
                if(e == null)
                {
                    ParseRelation<ParseUser> usr = parseRole.getRelation("users");
                    ParseQuery<ParseUser> query = usr.getQuery();
                    // These two filters must match the ones in getDirName, otherwise the count
                    // never equals userSize and the list reloads on every resume.
                    query.whereNotEqualTo("isConnect", true);
                    query.whereNotEqualTo("objectId",ParseUser.getCurrentUser().getObjectId());
                    query.countInBackground(new CountCallback()
                    {
                        @Override
                        public void done(int i, ParseException e)
                        {
                            Log.d("count", i + " " + userSize);
                            // On first resume userSize is 0, so the list loads unless the domain
                            // has no other users; a count error arrives as 0 with e set and is not
                            // checked.
                            if (i!=userSize)
                            {
                                getDirName();
                                // A cancelled Timer cannot be reused, so a new one is created
                                // after cancel and purge.
                                timer.cancel();
                                timer.purge();
                                timer = new Timer();
                            }
                        }
                    });

                }

            }
        });
    }

    /**
     * Rebuilds the list from scratch: the lists are replaced and a fresh adapter is bound before
     * the query, so stale rows disappear at once.
     */
    private void getDirName()
    {
        nameList = new ArrayList<String>();
        idList = new ArrayList<String>();
        imgList = new ArrayList<ParseFile>();


        directoryList.clear();
        nameList.clear();
        idList.clear();
        imgList.clear();
        aAdpt = new DirectoryArrayAdapter(directoryList,this);
        lvDir.setAdapter(aAdpt);

        String domId = SharedPrefUtil.getPref("domainId",
                getBaseContext());

        //Now we filter for user in the current domain
        ParseQuery<ParseRole> role = ParseRole.getQuery();
        role.whereEqualTo("objectId", domId);
        //Here we need to make sure that we don't even list ourselves whilst we are in the current domain
        role.getFirstInBackground(new GetCallback<ParseRole>()
        {
            @Override
            public void done(ParseRole parseRole, ParseException e)
            {
                if (e == null)
                {
                    ParseRelation<ParseUser> usr = parseRole.getRelation("users");
                    ParseQuery<ParseUser> query = usr.getQuery();
                    // Ordering is done on the server so list positions, idList and nameList stay
                    // aligned by index.
                    query.orderByAscending("firstname"); //We sort it before we throw it into our list
                    //Lets make sure we don't query ourselves because we are already in this domain.
                    query.whereNotEqualTo("isConnect", true);
                    query.whereNotEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
                    query.setLimit(1000);

                    query.findInBackground(new FindCallback<ParseUser>()
                    {
                        @Override
                        public void done(final List<ParseUser> parseUsers, ParseException e)
                        {
                            if (e == null)
                            {
                                // Recording the size here lets the next onResume skip reloading
                                // when the count is unchanged.
                                userSize = parseUsers.size();
                                Log.d("count", "" + userSize);

                                for (int i = 0; i < parseUsers.size(); i++)
                                {
                                    // A missing firstname or lastname appears as "null" in the
                                    // name string.
                                    String name = parseUsers.get(i).getString("firstname") + " " +
                                            parseUsers.get(i).getString("lastname");
                                    String id = parseUsers.get(i).getObjectId();

                                    ParseFile file = parseUsers.get(i).getParseFile("profile");

                                    nameList.add(name);
                                    idList.add(id);
                                    imgList.add(file);
                                    directoryList.add(new DirectoryName(name, id, file));
                                    // Called inside the loop, so the adapter is notified once per
                                    // user rather than once at the end.
                                    aAdpt.notifyDataSetChanged();

                                    //We must make sure that we finish our query before setting up our onItemClick Listener
                                    if (i == parseUsers.size() - 1)
                                    {
                                        // If the user clicks on a name then we open the message screen
                                        lvDir.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                        {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
                                            {
                                                //Parse will return our objectId and we use our ListView position to find our Object Id
                                                String objectStr = idList.get(pos);
                                                //Just for clarity we get the name
                                                String nameStr = nameList.get(pos);
                                                //We then go to our message activity

                                                Intent intent = new Intent(DirectoryActivity.this, MessageActivity.class);
                                                Log.d("listview", pos + " selected");
                                                intent.putExtra("EXTRAS_USER_NAME", nameStr);
                                                intent.putExtra("EXTRAS_USER_ID", objectStr);
                                                startActivity(intent);
                                            }
                                        });
                                    }
                                }
                            }
                        }

                    });

                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_directory, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_settings)
        {
            return true;
        }
        // Home/Up behaves like the back button.
        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
