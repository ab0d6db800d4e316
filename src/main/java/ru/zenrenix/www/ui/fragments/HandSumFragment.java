/*
 * Lets the driver type a hand-entered fare sum for the running taximeter order and close that
 * order. The typed text goes into the shared TaximeterData on every edit, in onPause and before
 * closing. update() then recalculates the cash, cashless, bonus and card parts and refreshes which
 * rows and buttons are visible. A timer started in onResume and stopped in onPause redraws the
 * driver-release button on each tick. Closing is a long press on the calc button: it checks a
 * minimum sum, may ask for confirmation on combined orders, then terminates the taximeter and
 * calls MainActivity.order().
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.NavigatorManager;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Distrib.DistribOrdersParamsStorage;
import ru.zenrenix.www.interfaces.FinishActivityListener;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderData;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.ui.ListAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.ZelloAct;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.SimpleButton;

public class HandSumFragment extends CommonFragment implements UpdateListener, FinishActivityListener, View.OnClickListener, View.OnLongClickListener {

    private int index = -1;
    private int orderId = 0;
    private int combinedOrderId = 0;
    /**
     * Created only in onViewCreated when taximeter data exists, so it stays null otherwise.
     */
    private EverySecTimer releaseTimer = null;
    private EditText sumEdit;
    private SimpleButton btnRelease;
    private ImageView btnOrderInfo;

    /**
     * Local copy of the hand sum. It is read from TaximeterData in onCreate, written back by
     * updateSum and put back into the field in onResume.
     */
    private float curHandSum = 0;
    /**
     * Null until onViewCreated finds it; updateBtnRelease returns early while this or btnRelease
     * is null.
     */
    private ConstraintLayout layoutBtnInfo = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Seeds curHandSum so onViewCreated and onResume can show the sum already stored in the
        // taximeter.
        if (Core.getTaximeterData() != null) {
            curHandSum = Core.getTaximeterData().getCurHandSum();
        }

        if (getView() != null) {
            sumEdit = getView().findViewById(R.id.textSumEdit);
            sumEdit.getText().clear();
        }
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            TaximeterData data = Core.isTaximeterNotNull() ? Core.getTaximeterData() : null;
            // Without taximeter data no listeners or timer are set up, and the screen closes in
            // onResume. releaseTimer and sumEdit stay null, which onResume and onPause check for.
            if (data == null) {
                finish();
                return;
            }

            data.start();

            SimpleButton saveBtn = view.findViewById(R.id.calcBtn);
            saveBtn.setAnimView(view.findViewById(R.id.topmostView));
            // Only a long press is handled here, so the order is closed by a deliberate hold and
            // short taps do nothing.
            saveBtn.setOnLongClickListener(this);

            btnRelease = view.findViewById(R.id.btn_release);
            btnRelease.setAnimView(view.findViewById(R.id.topmostView));
            btnRelease.setOnLongClickListener(this);
            // A short tap opens the driver release screen, while a long press goes through
            // onLongClick to the release-time calculation.
            btnRelease.setOnClickListener(this);
            setViewVisibility(btnRelease, ServerSettings.isUseDriverRelease());

            sumEdit = view.findViewById(R.id.textSumEdit);
            sumEdit.addTextChangedListener(new TextWatcher() {
                                               @Override
                                               public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                               }

                                               @Override
                                               public void onTextChanged(CharSequence s, int start, int before, int count) {

                                               }

                                               @Override
                                               public void afterTextChanged(Editable s) {
                                                   // Every change runs update(), including the setText
                                                   // calls in onViewCreated, onResume and showSum. So
                                                   // each edit stores the sum, recalculates the parts
                                                   // and may call finish() if the order has ended.
                                                   update();
                                               }
                                           }
            );

            // A zero or negative sum leaves the field empty rather than showing 0.
            if (curHandSum > 0) {
                sumEdit.setText(Utils.convertFloatToString(curHandSum));
            } else
                sumEdit.getText().clear();


            sumEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    // The hint is cleared on any focus change, gained or lost, and is not set
                    // again here.
                    sumEdit.setHint("");
                }
            });

            layoutBtnInfo = view.findViewById(R.id.layoutBtnInfo);

            btnOrderInfo = view.findViewById(R.id.btn_order_info);
            btnOrderInfo.setOnClickListener(this);
            setViewVisibility(btnOrderInfo, Orders.getCurrentOrder() != null);

            view.findViewById(R.id.btn_map).setOnClickListener(this);
            view.findViewById(R.id.btn_more).setOnClickListener(this);
            view.findViewById(R.id.btn_zello).setOnClickListener(this);
            setViewVisibility(R.id.btn_more, data.isVisibleTariffButton());

            // Each tick calls updateBtnRelease, so the release button's text, colour and size keep
            // up with the release countdown between update() calls.
            releaseTimer = new EverySecTimer(1000) {
                @Override
                public void onTick() {
                    updateBtnRelease();
                }
            };

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                sumEdit.setBackgroundResource(R.drawable.sel_edit2);
            }

            // showSum rewrites the field only when it already holds text.
            showSum();

        } catch (Exception e) {
            // A failure here is only logged and can leave later fields null; onResume, onPause and
            // updateBtnRelease check for null the fields they use.
            Logger.error(e);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hand_sum, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without taximeter data onViewCreated set nothing up; the screen closes now that it is
        // visible.
        if (sumEdit == null) {
            finish();
            return;
        }

        // Setting the text here also fires afterTextChanged, so update() runs once on every
        // resume.
        if (curHandSum == 0)
            sumEdit.getText().clear();
        else
            sumEdit.setText(Utils.convertFloatToString(curHandSum));


        // Registered only while resumed and cleared in onPause, so a paused screen is not called
        // back.
        Core.setFinishTaximeterListener(this);

        if (releaseTimer != null)
            releaseTimer.start();
    }

    @Override
    public void onPause() {
        // The timer and the listener are released first; then the typed text is saved into
        // TaximeterData so it outlives the pause.
        if (releaseTimer != null)
            releaseTimer.stop();
        Core.setFinishTaximeterListener(null);

        // A null sumEdit means setup never ran, and updateSum would fail on it.
        if (sumEdit != null)
            updateSum();

        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_order_info:
                Orders.showCurrentOrderInfo();
                break;
            case R.id.btn_map:
                NavigatorManager.startNavigatorWithOrderRoute(getActivity());
                break;
            case R.id.btn_more:
                openListTariffButton();
                break;
            case R.id.btn_release:
                Core.showDriverReleaseAct(getContext());
                break;
            case R.id.btn_zello:
                ZelloAct.show(getContext());
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Without taximeter data the long press is not consumed, and neither closing nor the
        // release calculation runs.
        if (Core.getTaximeterData() == null) {
            return false;
        }

        switch(v.getId()){
            case R.id.calcBtn:
                calc();
                return true;
            case R.id.btn_release:
                // Whether the long press counts as consumed depends on the release calculation's
                // result.
                return Core.calcTimeForDriverRelease(getActivity());
        }

        return false;
    }

    @Override
    public void update() {

        TaximeterData data = Core.isTaximeterNotNull() ? Core.getTaximeterData() : null;

        // The screen closes once the taximeter, its order data or a non-None order state is gone.
        if (data == null || data.getOrderData() == null || data.getOrderState() == Enums.OrderState.None) {
            finish();
            return;
        }

        // Runs first so the recalculation below uses the value just typed, since getCurHandSum now
        // returns it.
        updateSum();

        OrderData order = data.getOrderData();
        data.orderRecalcSumParts(data.getCurHandSum());

        setTextInTextView(R.id.cashAmntText, Utils.amnt2Str(order.cashSum));
        setTextInTextView(R.id.cashlessAmntText, Utils.amnt2Str(order.cashlessSum));
        setTextInTextView(R.id.bonusAmntText, Utils.amnt2Str(order.bonusSum));
        setTextInTextView(R.id.bankCardAmntText, Utils.amnt2Str(data.getBankCardSum()));

        setViewVisibility(R.id.btn_map, Preferences.isUseNavigator());
        setViewVisibility(R.id.btn_order, Orders.getCurrentOrder() != null);
        setViewVisibility(R.id.btn_zello, Preferences.useZello());
        setViewVisibility(R.id.bonusRow, order.isCanUseBonus());
        setViewVisibility(R.id.bankcardRow, data.isVisibleBankCardRow());
        setViewVisibility(R.id.btn_more, data.isVisibleTariffButton());
        setViewVisibility(btnOrderInfo, Orders.getCurrentOrder() != null);

        updateBtnRelease();
    }

    private void updateBtnRelease() {
        // Either view can be null if onViewCreated bailed out or failed before finding it.
        if (layoutBtnInfo == null || btnRelease == null) {
            return;
        }


        int id = R.color.white;
        // A non-empty order queue turns the release button text yellow instead of white.
        if (!Orders.getQueueOrderList().isEmpty()){
            id = R.color.yellow;
        }

        int bSize = Math.round(getResources().getDimension(R.dimen.round_button_size));
        int bMarginPx = Math.round(getResources().getDimension(R.dimen.padding_standard));

        ConstraintLayout.LayoutParams lpBtnRelease = (ConstraintLayout.LayoutParams) btnRelease.getLayoutParams();
        ConstraintLayout.LayoutParams lpInfoLayout = (ConstraintLayout.LayoutParams) layoutBtnInfo.getLayoutParams();
        // The info layout's top margin is reset to the standard one on every call, so an earlier
        // enlarged margin does not stick.
        lpInfoLayout.setMargins(0, bMarginPx, 0, 0);

        // All three must hold: a release countdown still running, and distribution both allowed
        // and in use. Then the button takes the larger free size with no margins and the info
        // layout moves down by bottom_btn_margin. Otherwise the button keeps the round size with a
        // standard margin on each side.
        if (Core.getDriverRelease().getSecondsLeft() > 0 &&
                DistribOrdersParamsStorage.getInstance().isCanSetDistrib() &&
                DistribOrdersParamsStorage.getInstance().isUse()) {
            bSize = Math.round(getResources().getDimension(R.dimen.round_button_free_size));
            lpBtnRelease.setMargins(0, 0, 0, 0);
            lpInfoLayout.setMargins(0, Math.round(getResources().getDimension(R.dimen.bottom_btn_margin)), 0, 0);
        } else {
            lpBtnRelease.setMargins(bMarginPx, bMarginPx, bMarginPx, bMarginPx);
        }

        lpBtnRelease.height = bSize;
        lpBtnRelease.width = bSize;
        // The changed params only apply once they are set back on the view.
        btnRelease.setLayoutParams(lpBtnRelease);

        btnRelease.setTextColor(getResources().getColor(id));
        btnRelease.setText(Core.getReleaseBtnText());

        layoutBtnInfo.setLayoutParams(lpInfoLayout);
    }

    @Override
    public void finish() {
        // Does nothing unless attached to a MainActivity and visible. isVisible needs the view
        // attached to a window, so a call from onViewCreated has no effect, and onResume repeats
        // it.
        if (getActivity() != null && isVisible() && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setNavigationToOrder(false);
        }
    }

    private void openListTariffButton() {
        if (!Core.isTaximeterNotNull()) return;

        Core.getTaximeterData().setTariffButtonsChanged(false);
        ArrayList<String> arr = Core.getTaximeterData().getScriptBtnsList();

        Logger.info("openListTariffButton " + arr.toString());

        if (arr.size() > 0) {

            // The result string is parsed as a button index, with -1 when it is not a number. The
            // taximeter is checked again because it may have ended while the list was open.
            ListAct.show(Core.getString(R.string.taximetr_select_button), getActivity(), arr, new ListAct.IStringResultListener() {
                @Override
                public void onResult(String result) {
                    int idx = Utils.str2Int(result, -1);
                    if (Core.isTaximeterNotNull() && idx >= 0) {
                        Core.getTaximeterData().onClickTariffButton(idx);
                    }
                            }
                    }
            );
        }
    }

    private void updateSum() {
        // Empty or unparseable text gives 0. Callers must make sure sumEdit and the taximeter data
        // exist.
        curHandSum = Utils.str2Float(sumEdit.getText().toString(), 0);
        Core.getTaximeterData().setCurHandSum(curHandSum);
    }

    private void showSum(){
        // A float turned into text keeps a trailing zero, for example 150.0 becomes "150.0". The
        // regex cuts it to "150", and 0.0 becomes "0" and then "". A value such as 150.5 is left
        // unchanged.
        String sum = Core.getTaximeterData().getCurHandSum() + "";
        sum = sum.replaceAll("[.,]0$", "");
        if (sum.equals("0"))
            sum = "";
        // The field is overwritten only when its current text is non-empty.
        if (!sumEdit.getText().toString().isEmpty()){
            sumEdit.setText(sum);
        }
    }

    private void calc() {
        updateSum();

        TaximeterData taximeterData = Core.getTaximeterData();

        // For example, with a minimum of 100, a typed 80 and the restriction on, a toast appears
        // and the sum is reset to 0. showSum then turns the field from "80" to "", whose change
        // runs update() and stores 0 again.
        if (taximeterData.getCurHandSum() < taximeterData.getOrderData().minHandSum && taximeterData.getHandSumLessRestrict()) {
            Core.showToast(getString(R.string.min_hand_sum_oper));
            taximeterData.setCurHandSum(0);
            showSum();
            return;
        }

        // With combined orders, closing waits for the dialog's OK.
        if (!taximeterData.getOrderData().combinedOrders.isEmpty()){
            showCombinedOrderWarnDialog(taximeterData);
            return;
        } else{
            // Without combined orders this falls through to the same terminate, finish and
            // MainActivity.order() steps that the dialog's OK runs.
            taximeterData.terminate();
        }

        taximeterData.finishTaximeterWorking();
        MainActivity.order();
    }

    private void showCombinedOrderWarnDialog(final TaximeterData data) {
        DialogMsg msg = new DialogMsg(getContext());
        msg.showMessageWithOkAndCancel(R.string.warning, getString(R.string.warning_close_combined_order), R.string.btn_ok,
                new DialogMsg.IDialogQuestionListener() {
                    @Override
                    public void onResult(boolean yesNo) {
                        // Cancel leaves the taximeter running and the screen open.
                        if (yesNo) {
                            data.terminate();
                            data.finishTaximeterWorking();
                            MainActivity.order();
                        }
                    }
                });

    }
}
