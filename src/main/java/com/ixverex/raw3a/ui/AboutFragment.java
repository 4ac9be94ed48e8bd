/*
 * Shows the about screen, whose one dynamic part is a line telling whether analytics is enabled.
 */
package com.ixverex.raw3a.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixverex.raw3a.ApplicationBase;
import com.ixverex.raw3a.R;

public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.about, container, false);
        setHasOptionsMenu(true);
        TextView tvAnalytics = (TextView) view.findViewById(R.id.tvAnalytics);
        // The flag is read only when the view is created, so a change made while the screen is
        // open appears only after the view is rebuilt.
        if (ApplicationBase.isAnalyticsEnabled()) {
            tvAnalytics.setText(getString(R.string.analytics_enabled));
        } else {
            tvAnalytics.setText(getString(R.string.analytics_disabled));
        }

        return view;
    }
}
