/*
 * Shows the smart tag screen, whose only action is a button that opens IDtagActivity.
 */
package com.quavarel.companion.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quavarel.companion.IDtagActivity;
import com.quavarel.companion.R;

public class FragmentSmartTag extends Fragment {

    Button bCreateBadge;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The button is found through the hosting activity rather than the passed view, so
        // buttonCreateBadge must be reachable from the activity when onViewCreated runs; otherwise
        // setting the listener fails.
        bCreateBadge = (Button) getActivity().findViewById(R.id.buttonCreateBadge);
        bCreateBadge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), IDtagActivity.class);
                startActivity(i);
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_smarttag, container, false);

        return rootView;
    }

}
