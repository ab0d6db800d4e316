package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.www.R;
import ru.zenrenix.www.view.MenuProfilePanel;

/**
 * The "Profile" tab of the menu: the rows of MenuProfilePanel, which follow their data while the
 * tab is resumed.
 */
public class MenuProfileFragment extends CommonFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_profile, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getView() != null) {
            ((MenuProfilePanel) getView().findViewById(R.id.menu_profile_panel)).onStop();
        }
    }

    @Override
    public void update() {
        if (getView() != null && getActivity() != null) {
            ((MenuProfilePanel) getView().findViewById(R.id.menu_profile_panel)).update(getActivity());
        }
    }
}
