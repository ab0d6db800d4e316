/*
 * Shows a shift screen with start, stop, buy and history buttons, each click forwarded to a
 * matching static ShiftManager call. Button visibility comes from ShiftManager checks when the
 * view is created. While resumed, the fragment registers itself with ShiftManager as the update
 * target and clears that on pause, so update() can be driven from outside as the shift changes.
 * update() also uses getOnShift to choose between start and stop, and refreshes the shift text.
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

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.view.SimpleButton;

public class MyShiftFragment extends CommonFragment implements View.OnClickListener, UpdateListener {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_shift, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Here start and stop both depend only on isVisibleStartFinish, so both may show until
        // update() runs from onResume and hides one of them.
        setViewVisibility(R.id.btn_start_shift, ShiftManager.isVisibleStartFinish());
        view.findViewById(R.id.btn_start_shift).setOnClickListener(this);

        SimpleButton btnStop = view.findViewById(R.id.btn_stop_shift);
        setViewVisibility(btnStop, ShiftManager.isVisibleStartFinish());
        btnStop.setOnClickListener(this);
        // The stop button's background is tinted with the red color resource using DST_ATOP
        // blending, then set back on the button.
        Drawable d = btnStop.getBackground();
        d.setColorFilter(getResources().getColor(R.color.red_main), PorterDuff.Mode.DST_ATOP);
        btnStop.setBackgroundDrawable(d);

        setViewVisibility(R.id.btn_shift_buy, ShiftManager.isCanBuy());
        view.findViewById(R.id.btn_shift_buy).setOnClickListener(this);

        setViewVisibility(R.id.btn_shift_hist, ShiftManager.isVisibleHist());
        view.findViewById(R.id.btn_shift_hist).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks from views other than these four ids fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.btn_start_shift:
                ShiftManager.startOrSelectShift();
                break;
            case R.id.btn_stop_shift:
                ShiftManager.offShift();
                break;
            case R.id.btn_shift_buy:
                ShiftManager.requestShiftBuy();
                break;
            case R.id.btn_shift_hist:
                ShiftManager.requestShiftHist();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // ShiftManager can only call back between onResume and onPause; update() runs at once so
        // changes made while paused show now.
        ShiftManager.setUpdateCurrentShiftAct(this);
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        ShiftManager.setUpdateCurrentShiftAct(null);
    }

    @Override
    public void update() {
        // With no view there are no buttons or text to set, so nothing is done.
        if (getView() == null) {
            return;
        }

        // Start shows only off shift and stop only on shift, so while isVisibleStartFinish is true
        // exactly one is visible; while it is false both are hidden.
        setViewVisibility(R.id.btn_start_shift,
                ShiftManager.isVisibleStartFinish() && !ShiftManager.getOnShift());
        setViewVisibility(R.id.btn_stop_shift,
                ShiftManager.isVisibleStartFinish() && ShiftManager.getOnShift());

        setTextInTextView(R.id.tv_text, ShiftManager.getCurrentShiftText(getActivity()));
    }

}
