/*
 * Fills the profile tab from Core's taximeter data. update writes the driver line and asks
 * MenuProfilePanel to refresh, and it runs on every resume; onPause tells the panel to stop.
 * Tapping the driver line opens the profile through Core. update needs both a view and an attached
 * activity, so a call outside that time does nothing.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.view.MenuProfilePanel;

/**
 * The "Profile" tab of the menu: the driver's line, which opens the profile, and the rows of
 * MenuProfilePanel, which follow their data while the tab is resumed.
 */
public class MenuProfileFragment extends CommonFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.tv_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Core.showProfile(getActivity());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        // getView is null when the view was never created or is already gone.
        if (getView() != null) {
            ((MenuProfilePanel) getView().findViewById(R.id.menu_profile_panel)).onStop();
        }
    }

    @Override
    public void update() {
        if (getView() != null && getActivity() != null) {
            // Without driver info the line keeps the text it had before.
            if (Core.isTaximeterNotNull() && Core.getTaximeterData().getDrvInfo() != null)
                setTextInTextView(R.id.tv_text, Core.getTaximeterData().getDrvInfo().getInfoForPanel(getActivity()));
            ((MenuProfilePanel) getView().findViewById(R.id.menu_profile_panel)).update(getActivity());
        }
    }
}
