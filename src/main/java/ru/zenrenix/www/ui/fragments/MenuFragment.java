/*
 * Shows two tabs, crew state and profile, through a FragmentTabHost that creates MenuStateFragment
 * and MenuProfileFragment from their classes. The tab host must be set up before tabs are added.
 * Tab changes are only logged, and update has nothing to refresh.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Logger;

public class MenuFragment extends CommonFragment {

    private static final String TAG_STATE   = "tag_state";
    private static final String TAG_PROFILE = "tag_profile";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_state, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() == null) return;

        FragmentTabHost tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        // Tab contents go into R.id.realtabcontent and are managed by this fragment's child
        // fragment manager, so they end with it.
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);

        // The colons are removed from the state title for the tab label.
        tabHost.addTab(tabHost.newTabSpec(TAG_STATE)
                        .setIndicator(getActivity().getString(R.string.s_state).replaceAll(":", "")),
                MenuStateFragment.class, null);

        tabHost.addTab(tabHost.newTabSpec(TAG_PROFILE)
                        .setIndicator(getActivity().getString(R.string.s_profile_title)),
                MenuProfileFragment.class, null);

        // Opens on the state tab.
        tabHost.setCurrentTab(0);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                Logger.info("onTabChanged tabId " + tabId);
            }
        });
    }

    @Override
    public void update() {
    }
}
