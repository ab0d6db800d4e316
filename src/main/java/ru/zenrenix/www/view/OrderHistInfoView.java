/*
 * Shows a past order as a list of rows on top of OrderInfoView. setOrder(Activity, OrderListItem)
 * stores the activity and the item, then calls the base setOrder with Enums.OrderState.Inside and
 * false. addInfo() adds a row for each populated field, in a fixed order. Empty strings and zero
 * amounts are skipped, and several fields also need ServerSettings or Orders to allow them for the
 * current state and isCars.
 */
package ru.zenrenix.www.view;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.utils.Utils;

public class OrderHistInfoView extends OrderInfoView {
    /**
     * Read by addInfo(); set by setOrder() before the base call.
     */
    protected OrderListItem order;

    public OrderHistInfoView(Context context) {
        super(context);
    }

    public OrderHistInfoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderHistInfoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOrder(Activity activity, OrderListItem order) {
        this.setActivity(activity);
        // Assigned before the base setOrder call, so anything that call triggers already sees the
        // new item.
        this.order = order;
        setOrder(order, Enums.OrderState.Inside, false);
    }

    @Override
    protected void addInfo() {

        // A systemState of 3 adds a warning row before every other row.
        if (order.systemState == 3)
            addWarning(R.string.order_str_discontinued);

        if (!Utils.isEmpty(order.orderParamName))
            addOrderInfo(R.string.order_str_services, order.orderParamName);

        if (!Utils.isEmpty(order.customer) && ServerSettings.isVisibleCustomer(state, isCars))
            addOrderInfo(R.string.order_str_customer, order.customer);

        if (order.finishTime > 0)
            addOrderInfo(R.string.order_str_finish_time, order.getFinishTimeStr());

        if (!Utils.isEmpty(order.counterName) && Orders.isClientNameVisible(state, order.clientGroupId, isCars))
            addOrderInfo(order.isJurPerson() ? R.string.order_str_jur_person : R.string.order_str_fiz_person, order.counterName);

        if (order.cashless && ServerSettings.isVisiblePaymentType(state, isCars))
            addOrderInfo(R.string.btn_calc, activity.getString(R.string.order_str_cashless));

        if (!Utils.isEmpty(order.counterTariff) && ServerSettings.isVisibleTariff(state, isCars))
            addOrderInfo(R.string.order_str_tariff, order.counterTariff);

        if (!Utils.isEmpty(order.comments) && ServerSettings.isVisibleComment(state, isCars))
            addOrderInfo(R.string.order_str_comment, order.comments);

        // Only a positive amount is shown; zero or negative amounts add no row.
        if (order.amount > 0)
            addOrderInfo(R.string.s_stat_text_summ, Utils.amnt2Str(order.amount));

        // The payment breakdown appears only when useBalanceChange is set. The cash row is added
        // even when cashSum is 0; the cashless, bonus and bank-card rows appear only when their
        // sums are positive.
        if (order.useBalanceChange) {
            addOrderInfo(R.string.s_cash, Utils.amnt2Str(order.cashSum));

            if (order.cashlessSum > 0)
                addOrderInfo(R.string.s_cashless, Utils.amnt2Str(order.cashlessSum));

            if (order.bonusSum > 0)
                addOrderInfo(R.string.s_bonus, Utils.amnt2Str(order.bonusSum));

            if (order.bankCardSum > 0)
                addOrderInfo(R.string.s_bank_card, Utils.amnt2Str(order.bankCardSum));

            // A negative change shows in red and zero or positive in green. For example, -150 goes
            // through addRedValueText and 0 through addGreenValueText.
            if (order.useBalanceChange)
                if (order.balanceChangeSum < 0)
                    addRedValueText(R.string.s_balance_change, Utils.amnt2Str(order.balanceChangeSum));
                else
                    addGreenValueText(R.string.s_balance_change, Utils.amnt2Str(order.balanceChangeSum));
        }

        if ((order.isCountry || order.isHourly) && ServerSettings.isVisibleOrderType(state, isCars))
            addOrderInfo(R.string.order_str_type, activity.getString(order.isCountry ? R.string.order_str_country : R.string.order_str_hourly));

        if (!Utils.isEmpty(order.clientPhone) && ServerSettings.isVisiblePhone(state, isCars, true))
            addOrderInfo(R.string.order_str_phone, order.clientPhone);
    }

}
