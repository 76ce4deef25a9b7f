/*
 * Sets up the settings screen. It shows the app's version name, reveals admin controls for admin
 * users, and wires buttons that open SettingsActivity, AdminDashboard or an email chooser
 * prefilled with account and device details. onViewCreated binds every view before anything else,
 * since checkAdmin and the listeners use them. Admin visibility is decided twice: first from the
 * locally held user object, then again by a server count.
 */
package com.quavarel.companion.main;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quavarel.companion.R;
import com.quavarel.companion.SettingsActivity;
import com.quavarel.companion.admin.AdminDashboard;
import com.parse.CountCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

public class FragmentSettings extends Fragment {

    public Button bSettings;
    public Button bAbout;
    public Button bHelp;
    public Button bAdminSettings;
    public TextView bAdminText;
    public TextView tvDesc;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bHelp = (Button) getActivity().findViewById(R.id.buttonHelp);
        bSettings = (Button) getActivity().findViewById(R.id.buttonSettings);
        bAbout = (Button) getActivity().findViewById(R.id.buttonAbout);
        bAdminSettings = (Button) getActivity().findViewById(R.id.ButtonAdminSettings);
        bAdminText = (TextView) getActivity().findViewById(R.id.TextViewAdminText);
        tvDesc = (TextView) getActivity().findViewById(R.id.TextViewDesc);
        // If the package lookup fails, the stack trace is printed and tvDesc keeps its layout
        // text.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            int versionCode = pInfo.versionCode; //not gonna be used here though...
            tvDesc.setText("Build number " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Must run after the admin views are bound, because it changes their visibility.
        checkAdmin();
        bSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), SettingsActivity.class);
                startActivity(i);
            }
        });

        bAdminSettings.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View view) {
                                                  Intent i = new Intent(getActivity(), AdminDashboard.class);
                                                  startActivity(i);
                                              }
                                          }
        );

        bAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        bHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                // Device and app details are gathered here so they can be appended to the email
                // body.
                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                int version = Build.VERSION.SDK_INT;
                String versionRelease = Build.VERSION.RELEASE;
                String pVersion;
                // If the package lookup fails, pVersion becomes UNKNOWN and verCode stays 0.
                int verCode = 0;
                try {
                    PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    pVersion = pInfo.versionName;
                    verCode = pInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    pVersion = "UNKNOWN";
                }
                String TO = "support@app.example";
                String SUBJECT = "App Support Feedback";
                // The body is a fill-in prompt followed by username, version name, version code,
                // manufacturer, model, SDK level and release string, one per line; it requires a
                // signed-in user.
                String MESSAGE = "Please provide the following: \n\n1. Feedback/Concern: \n\n\n\nNote: Below are automatically generated information to provide us more information about your concern\n" + ParseUser.getCurrentUser().getUsername() + "\n" + pVersion + "\n" + verCode + "\n" + manufacturer + "\n" + model + "\n" + version + "\n" + versionRelease;

                Intent email = new Intent(Intent.ACTION_SEND);
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{TO});
                email.putExtra(Intent.EXTRA_SUBJECT, SUBJECT);
                email.putExtra(Intent.EXTRA_TEXT, MESSAGE);

                //need this to prompts email client only
                email.setType("message/rfc822");

                // The chooser lets the user pick which installed app sends the prefilled message.
                startActivity(Intent.createChooser(email, "Select Email Sending App :"));
            }
        });

    }

    /**
     * Only ever makes the admin controls visible and never hides them, so their default visibility
     * comes from the layout.
     */
    private void checkAdmin() {
        // Uses the locally held user's isAdmin flag for an immediate answer without waiting for
        // the network.
        if (ParseUser.getCurrentUser().getBoolean("isAdmin")) {
            bAdminSettings.setVisibility(View.VISIBLE);
            bAdminText.setVisibility(View.VISIBLE);
        }
        // Then counts, on the server, users with this objectId and isAdmin true. A nonzero count
        // shows the controls even when the local copy of the flag was false.
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
        query.whereEqualTo("isAdmin", true);
        query.countInBackground(new CountCallback() {
            // The callback reads only the count and never looks at e.
            public void done(int i, ParseException e) {
                if (i != 0) {
                    bAdminSettings.setVisibility(View.VISIBLE);
                    bAdminText.setVisibility(View.VISIBLE);

                }
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_settings, container, false);

        return rootView;

    }

}
