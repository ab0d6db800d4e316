/*
 * Shows the driver's crew state choices, the start/stop shift button and a list of order
 * distribution and filter options. The crew list and the shift button change only through
 * callbacks from CrewStates and ShiftManager. Those callbacks are registered in onResume and
 * cleared in onPause, so these views update only while the fragment is resumed. update rebuilds
 * the options list on resume and after each option click.
 */
package ru.zenrenix.www.ui.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.CrewStates;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Distrib.DistribOrdersParamsStorage;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilterStorage;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.interfaces.UpdateValueListener;
import ru.zenrenix.www.misc.CrewState;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.view.CrewStateList;
import ru.zenrenix.www.view.SimpleButton;

public class MenuStateFragment extends CommonFragment {

    private SimpleButton simpleButton;
    private CrewStateList crewStateList;


    /**
     * Rebuilds the crew state list on each callback; the list is enabled only after a successful
     * authorisation.
     */
    private CrewStates.UpdateCrewStateListListener updateCrewStateListListener =
            new CrewStates.UpdateCrewStateListListener() {
        @Override
        public void update(ArrayList<CrewState> crewStates) {
            if (crewStateList != null) {
                crewStateList.setEnabled(Core.getSuccessAuth());
                crewStateList.setList(crewStates, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The list stays disabled after a click until the next callback sets it
                        // from getSuccessAuth again.
                        if (crewStateList != null) {
                            crewStateList.setEnabled(false);
                        }
                        // Each row's tag holds its CrewState; only its id is sent.
                        int stateId = ((CrewState)v.getTag()).id;
                        CrewStates.sendCrewState(stateId);
                    }
                });
            }
        }
    };

    /**
     * Expects data to be a Boolean with the current on-shift state.
     */
    private UpdateValueListener updateShiftButton = new UpdateValueListener() {
        @Override
        public void update(Object data) {
            final Boolean onShift = (Boolean)data;
            // Skipped once the view is gone or the fragment has no context.
            if (simpleButton != null && getContext() != null) {

                String textButtonShift = getString(onShift ? R.string.menu_stop_shift : R.string.menu_start_shift);
                simpleButton.setText(textButtonShift.toUpperCase());

                // mutate() gives this button its own drawable state, so the colour filter does not
                // tint other views that use the same resource.
                Drawable drawable = getContext().getResources().getDrawable(R.drawable.sel_rounding_button).mutate();
                // Red while on shift, blue when off shift; without authorisation the drawable
                // stays untinted and the button is disabled.
                if (Core.getSuccessAuth())
                    drawable.setColorFilter(getResources().getColor(onShift ? R.color.red_main : R.color.blue_main), PorterDuff.Mode.OVERLAY);

                simpleButton.setEnabled(Core.getSuccessAuth());
                simpleButton.setVisibility(ShiftManager.isVisibleStartFinish() ? View.VISIBLE : View.GONE);
                simpleButton.setBackgroundDrawable(drawable);

                // The click uses the onShift value of this callback: true calls offShift, false
                // starts or selects a shift. A later state arrives as another callback that sets a
                // new listener.
                simpleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onShift) {
                            ShiftManager.offShift();
                        } else {
                            ShiftManager.startOrSelectShift();
                        }
                    }
                });
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_state, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        crewStateList = (CrewStateList) view.findViewById(R.id.crew_state_list);
        simpleButton = (SimpleButton) view.findViewById(R.id.shiftButton);
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
        // update runs before the listeners are set, so the crew list and the shift button keep
        // their old contents until the first callback.
        CrewStates.setUpdateCrewStateListListener(updateCrewStateListListener);
        ShiftManager.setUpdateCurrentShiftListener(updateShiftButton);
    }

    @Override
    public void onPause() {
        super.onPause();
        CrewStates.setUpdateCrewStateListListener(null);
        ShiftManager.setUpdateCurrentShiftListener(null);
    }

    @Override
    public void update() {
        // Also called from option clicks, so it first checks that the fragment still has an
        // activity and a view.
        if (getActivity() == null || getView() == null) return;

        //distrib params
        final ArrayList<TMDriverClasses.ListItem> list = new ArrayList<>();
        // Distribution parameters come first, then filter items; each is added only after a
        // successful authorisation and when its storage allows it.
        if (Core.getSuccessAuth() && DistribOrdersParamsStorage.getInstance().isCanSetDistrib()) {
            list.addAll(DistribOrdersParamsStorage.getInstance().getListItems(getActivity()));
        }

        //new orders filter
        if (Core.getSuccessAuth() && OrderFilterStorage.getInstance().isVisibleCollection()) {
            list.addAll(OrderFilterStorage.getInstance().getListItems(getActivity()));
        }

        // With no items, the ListView drops the rows of its earlier adapter.
        if(list.size() > 0) {
            final ListView lv = (ListView) getView().findViewById(R.id.ll_distrib_and_filter);
            lv.setDivider(null);
            // A new adapter is set on every update, so row states are read again from the storages
            // each time.
            ArrayAdapter<TMDriverClasses.ListItem> arrayAdapter =
                    new ArrayAdapter<TMDriverClasses.ListItem>(getActivity(), R.layout.row_radio, list) {

                        @NonNull
                        @Override
                        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
                            // Reused rows keep their old views; every field below is set again, so
                            // nothing from the previous item remains.
                            if (convertView == null) {
                                convertView = getActivity().getLayoutInflater().inflate(R.layout.row_radio, null);
                            }
                            final TMDriverClasses.ListItem item = getItem(position);
                            if (item != null) {

                                final RadioButton rb = (RadioButton) convertView.findViewById(R.id.radioButton);
                                ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
                                TextView text = (TextView) convertView.findViewById(R.id.tv_text);

                                // Enabled items show a radio button and an icon; disabled items
                                // show only an uppercase label.
                                rb.setVisibility(item.enabled ? View.VISIBLE : View.GONE);
                                icon.setVisibility(item.enabled ? View.VISIBLE : View.GONE);
                                text.setVisibility(!item.enabled ? View.VISIBLE : View.GONE);

                                rb.setText(item.name); // set text for RadioButton
                                rb.setChecked(item.checked); // set checked state for RadioButton
                                rb.setTag(item); // set item in tag element

                                icon.setImageResource(item.icon);
                                text.setText(item.name.toUpperCase());

                                rb.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // After the item's own action the whole list is rebuilt,
                                        // so the checked marks follow the stored state.
                                        item.listener.onClick(v); // execute function onClick
                                        update();
                                    }
                                });
                            }
                            return convertView;
                        }
                    };
            lv.setAdapter(arrayAdapter);
        } else {
            ((ListView) getView().findViewById(R.id.ll_distrib_and_filter)).setAdapter(null);
        }
    }

}
