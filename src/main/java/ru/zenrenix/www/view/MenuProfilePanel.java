/*
 * Builds a profile menu as a vertical stack of rows, each backed by a CommonMenuItem subclass that
 * supplies its title, icon, layout, visibility, enabled state, description text and optional
 * button. Rows are created on the first update(activity) call, and every update call then runs
 * each item's onStart, which by default redraws the row from those getters. The priority, card,
 * purse and balance items instead register themselves as update listeners in onStart and pass null
 * in onStop, so their rows are redrawn when that data reports a change. The host is expected to
 * call onStop when the panel is no longer shown. A click on a row or its button finds the owning
 * item through the view's tag.
 */
package ru.zenrenix.www.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.NavigatorManager;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.PayGate.PayGateAPI;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.Storage.Distrib.DistribOrdersParamsStorage;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilterStorage;
import ru.zenrenix.www.Storage.Priority.Priorities;
import ru.zenrenix.www.Storage.Priority.Priority;
import ru.zenrenix.www.Storage.Priority.PriorityManager;
import ru.zenrenix.www.Storage.Priority.SellPriorityAdapter;
import ru.zenrenix.www.Storage.Purse.PurseManager;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.interfaces.UpdateValueListener;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.ui.AboutApplicationAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.OnBoardAct;
import ru.zenrenix.www.ui.Preferences.PreferencesAct;
import ru.zenrenix.www.ui.PriorityAct;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Utils;

public class MenuProfilePanel extends LinearLayout {

    /**
     * Stays null until the first update, and both update and onStop use that null to tell whether
     * the rows have been built yet.
     */
    private List<CommonMenuItem> menuItems;

    public MenuProfilePanel(Context context) {
        super(context);
    }

    public MenuProfilePanel(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuProfilePanel(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The order of the addAll arguments is the top-to-bottom order of rows. Each item inflates its
     * own row in its constructor, so every getRow() is ready before addView.
     */
    private void create(Activity activity) {

        menuItems = new ArrayList<>();
        Collections.addAll(menuItems,
                new SetRatingLastOrder(activity),
                new MyDistribItem(activity),
                new MyFilterItem(activity),
                new NavigatorItem(activity),
                new PriorityItem(activity),
                new BalanceItem(activity),
                new PurseItem(activity),
                new CardItem(activity),
                new ShiftItem(activity),
                new OrderHistItem(activity),
                new OnBoardItem(activity),
                new SettingsItem(activity),
                new AboutAppItem(activity),
                new ExitItem(activity));

        for (CommonMenuItem item : menuItems) {
            addView(item.getRow());
        }
    }

    /**
     * Only the first call uses the activity argument to build the items; later calls reuse the
     * existing items and ignore it, then restart each one.
     */
    public void update(Activity activity)
    {
        if (menuItems == null)
        {
            create(activity);
        }

        for (CommonMenuItem item : menuItems)
        {
            item.onStart();
        }
    }

    /**
     * Does nothing before the first update, because menuItems is still null then.
     */
    public void onStop()
    {
        if (menuItems != null)
        {
            for (CommonMenuItem item : menuItems)
            {
                item.onStop();
            }
        }
    }

    /**
     * Defaults for a plain row: visible, enabled, no description, button hidden with empty text,
     * and clicks that do nothing. Being an inner class, it can call the panel's getResources()
     * when tinting the icon.
     */
    class CommonMenuItem {

        private final int icon;
        private final int title;
        private View row;
        protected View button;
        protected Activity activity;

        /**
         * The fields are set before createViewItem runs because inflating reads activity, icon and
         * the subclass's getLayout().
         */
        CommonMenuItem(Activity activity, int title, int icon)
        {
            this.activity = activity;
            this.icon = icon;
            this.title = title;
            createViewItem();
        }

        public View getRow() {
            return row;
        }

        void createViewItem()
        {
            // Inflated without a parent, so the row gets its layout params later from the panel's
            // addView.
            row = activity.getLayoutInflater().inflate(getLayout(), null);
            // One shared listener serves every row: the tag is the owning item, so the click goes
            // to that item's onClick override.
            row.setTag(this);
            row.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    ((CommonMenuItem) v.getTag()).onClick();
                }
            });
            // Not every layout has a button; when it is missing this stays null and update skips
            // all button handling.
            button = row.findViewById(R.id.button);
            if (button != null) {
                button.setTag(this);

                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((CommonMenuItem) v.getTag()).onClickButton();
                    }
                });
            }
            // SRC_ATOP paints gray only where the drawable is opaque, so the icon keeps its shape
            // in a single color.
            ImageView image = (ImageView) row.findViewById(R.id.icon);
            if (image != null) {
                image.setImageResource(icon);
                image.setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
            }
        }

        protected String getButtonText() {
            return "";
        }

        protected String getDescription()
        {
            return null;
        }

        protected int getLayout()
        {
            return R.layout.row_menu_profile;
        }

        public boolean isEnable() {
            return true;
        }

        protected boolean isEnableButton() {
            return true;
        }

        public boolean isVisible() {
            return true;
        }

        protected boolean isVisibleButton() {
            return false;
        }

        public void onClick() {

        }

        protected void onClickButton() {
        }

        /**
         * Recomputes all visible state from the getters, so a subclass only has to change what a
         * getter returns and then call this. The title comes from toString().
         */
        public void update() {

            ((TextView) row.findViewById(R.id.text)).setText(toString());

            final String descriptionSrt = getDescription();
            View description = row.findViewById(R.id.text_description);
            // A null or empty description removes the second line entirely, so the row shrinks to
            // the title alone.
            description.setVisibility(Utils.isEmpty(descriptionSrt) ? GONE : VISIBLE);
            ((TextView) row.findViewById(R.id.text_description)).setText(descriptionSrt);
            row.findViewById(R.id.text).setEnabled(isEnable());
            // The enabled flag is set on both the title text and the row, so the text looks
            // disabled and row clicks are blocked together.
            row.setEnabled(isEnable());
            row.setVisibility(isVisible() ? VISIBLE : GONE);
            if (button != null) {
                // INVISIBLE rather than GONE keeps the button's space, so row text lines up
                // whether or not the button is shown.
                button.setVisibility(isVisibleButton() ? VISIBLE : INVISIBLE);
                button.setEnabled(isEnableButton());
                // In some layouts the button is an ImageView (the card and purse rows cast it to
                // one), and only a real Button gets text.
                if (button instanceof Button) {
                    ((Button) button).setText(getButtonText());
                }
            }
        }

        @Override
        public String toString() {
            return activity.getString(title);
        }
        /**
         * The base start just redraws once. The listening subclasses override this without calling
         * it, so they rely on their data source to call back.
         */
        void onStart()
        {
            update();
        }
        void onStop()
        {

        }
    }

    private class ExitItem extends CommonMenuItem {

        ExitItem(Activity activity)
        {
            super(activity, R.string.menu_exit, R.drawable.ic_exit);
        }

        @Override
        public void onClick() {
            Core.exit(activity);
        }
    }

    private class AboutAppItem extends CommonMenuItem {
        AboutAppItem(Activity activity)
        {
            super(activity, R.string.menu_about_app, R.drawable.ic_about);
        }

        @Override
        public void onClick() {
            AboutApplicationAct.show(activity);
        }
    }

    private class SettingsItem extends CommonMenuItem {
        SettingsItem(Activity activity)
        {
            super(activity, R.string.menu_setting, R.drawable.ic_setting);
        }

        @Override
        public void onClick() {
            PreferencesAct.show(activity);
        }
    }

    private class OnBoardItem extends CommonMenuItem {
        OnBoardItem(Activity activity)
        {
            super(activity, R.string.on_board_computer, R.drawable.ic_on_board);
        }

        /**
         * Shown only when the on-board computer option is set in Preferences.
         */
        @Override
        public boolean isVisible() {
            return Preferences.isUseOBD();
        }

        @Override
        public void onClick() {
            OnBoardAct.show(activity);
        }
    }

    private class OrderHistItem extends CommonMenuItem {
        OrderHistItem(Activity activity)
        {
            super(activity, R.string.menu_orders_hist, R.drawable.ic_order_history);
        }

        @Override
        public boolean isVisible() {
            return ServerSettings.isUseOrdersHistory();
        }

        /**
         * Disabled until authorization has succeeded, and also while the driver is blocked.
         */
        @Override
        public boolean isEnable() {
            return Core.getSuccessAuth() && !Core.getDriverBlock();
        }

        @Override
        public void onClick() {
            // Requests only today's order history.
            Orders.sendOrdersHistoryReqToday(activity);
        }
    }

    /**
     * Shows the overall priority as its description and offers an "improve" button that leads to
     * buying a priority through a pick-then-confirm dialog pair. The row is redrawn whenever
     * PriorityManager calls update(Object).
     */
    private class PriorityItem extends CommonMenuItem implements UpdateValueListener {
        PriorityItem(Activity activity)
        {
            super(activity, R.string.priority, R.drawable.ic_priority);
        }

        @Override
        public boolean isEnable() {
            return Core.getSuccessAuth();
        }

        @Override
        public void onClick()
        {
            PriorityAct.show(activity);
        }

        @Override
        protected boolean isVisibleButton() {
            return Core.getSuccessAuth() && PriorityManager.getInstance().isExistPriorities();
        }

        @Override
        public boolean isVisible() {
            return ServerSettings.isVisibleShift();
        }

        @Override
        protected String getButtonText() {
            return activity.getString(R.string.improve);
        }

        @Override
        public String getDescription() {
            // A priority of 0 returns null, which hides the description line.
            if (PriorityManager.getInstance().getCommonPriority() != 0) {
                return String.valueOf(PriorityManager.getInstance().getCommonPriority());
            }
            return null;
        }

        @Override
        protected void onClickButton() {
            final Priorities priorities = PriorityManager.getInstance().getSellPriorities();

            SellPriorityAdapter adapter = new SellPriorityAdapter(activity, priorities);

            // The prompt includes the current balance, so the driver can judge which priority they
            // can afford.
            String message = activity.getString(R.string.select_priority) + "\n" +
                    activity.getString(R.string.your_balance) + ": " + Utils.amnt2Str((float) Core.getDriverBalanceSum());

            new DialogMsg(activity).showSpinner(message, adapter, new DialogMsg.IDialogSpinnerListener() {
                @Override
                public boolean onResult(boolean success, int value) {
                    // Only a confirmed pick inside the list goes on: with 3 priorities, values 0
                    // to 2 open the confirmation, while -1, 3 or a cancel return false and buy
                    // nothing.
                    if (success && value > -1 && value < priorities.size()) {
                        Priority selectPriority = priorities.get(value);
                        showConfirmPriorityDialog(selectPriority);
                        return true;
                    }
                    return false;
                }
            });

        }

        /**
         * The purchase happens only if the user confirms this second dialog; cancelling does
         * nothing.
         */
        private void showConfirmPriorityDialog(final Priority priority)
        {
            final String message = activity.getString(R.string.confirm_buy_priority, priority.name);
            new DialogMsg(activity).showMessageWithOkAndCancel(R.string.s_confirm_operation, message, new DialogMsg.IDialogQuestionListener() {
                @Override
                public void onResult(boolean result) {
                    if (result)
                    {
                        PriorityManager.getInstance().buyPriority(priority);
                    }
                }
            });
        }

        /**
         * Registers without redrawing, so the row is refreshed only when PriorityManager calls
         * back.
         */
        @Override
        void onStart() {
            PriorityManager.getInstance().setUpdatePriorityValue(this);
        }

        @Override
        void onStop() {
            super.onStop();
            // Clearing the registration stops the manager from redrawing a row that is no longer
            // shown.
            PriorityManager.getInstance().setUpdatePriorityValue(null);
        }

        @Override
        public void update(Object object) {
            update();
        }

        @Override
        protected int getLayout() {
            return R.layout.row_menu_profile_button;
        }

        @Override
        protected boolean isEnableButton() {
            return true;
        }
    }

    private class ShiftItem extends CommonMenuItem {
        ShiftItem(Activity activity)
        {
            super(activity, R.string.menu_shift, R.drawable.ic_shift);
        }

        @Override
        public boolean isEnable() {
            return Core.getSuccessAuth() && !Core.getDriverBlock();
        }

        @Override
        public void onClick() {
            MainActivity.myShift();
        }

        @Override
        public boolean isVisible() {
            return ServerSettings.isVisibleShift();
        }
    }

    private class CardItem extends CommonMenuItem implements UpdateListener {
        CardItem(Activity activity)
        {
            super(activity, R.string.s_bank_card, R.drawable.ic_card);
        }

        @Override
        public boolean isVisible() {
            // Needs all three conditions: authorization, server permission for online top-up, and
            // a usable PayGateAPI.
            return Core.getSuccessAuth() && ServerSettings.isCanReplenishBalanceOnline() && PayGateAPI.isCanUse();
        }

        @Override
        protected boolean isVisibleButton() {
            return BankCardStorage.getInstance().isCanAddCard();
        }

        @Override
        public String getDescription() {
            // The description is the stored card list as text, so the row grows with the cards.
            return BankCardStorage.getInstance().getCardStringList(activity);
        }

        /**
         * The icon is set again after every redraw. The cast relies on the card layout's button
         * being an ImageView.
         */
        @Override
        public void update() {
            super.update();
            ((ImageView) button).setImageResource(R.drawable.ic_balance);
        }

        @Override
        public String toString() {
            return super.toString();
        }

        @Override
        protected void onClickButton() {
            ((MainActivity)activity).addCard();
        }

        /**
         * Like PriorityItem, this only registers with BankCardStorage and leaves redrawing to its
         * callback.
         */
        @Override
        void onStart() {
            BankCardStorage.getInstance().setUpdateListener(this);
        }

        @Override
        void onStop() {
            super.onStop();
            BankCardStorage.getInstance().setUpdateListener(null);
        }

        @Override
        protected int getLayout() {
            return R.layout.row_menu_profile_card;
        }
    }

    private class PurseItem extends CommonMenuItem implements UpdateListener {

        private Activity activity;

        PurseItem(Activity activity)
        {
            super(activity, R.string.purse, R.drawable.ic_balance);
            // The listener is set as soon as the item is built, not only in onStart, so purse
            // changes can redraw the row from the start.
            PurseManager.getInstance().setUpdateListener(this);
            this.activity = activity;
        }

        @Override
        public boolean isVisible() {
            return Core.getSuccessAuth() && ServerSettings.isCanRecvOrderBankCardOnlinePayment() && PayGateAPI.isCanUse();
        }

        @Override
        public String getDescription() {
            // The balance is shown only while a purse exists; otherwise the line is hidden.
            return PurseManager.getInstance().isExistPurse()
                    ? Utils.amnt2Str(PurseManager.getInstance().getBalance()) : null;
        }

        @Override
        public void update() {
            // The button icon follows what it does: the exit icon when a purse exists and is
            // deleted by it, the balance icon, as on the card row's add button, otherwise.
            super.update();
            ((ImageView) button).setImageResource(PurseManager.getInstance().isExistPurse()
                    ? R.drawable.ic_exit : R.drawable.ic_balance);
        }

        @Override
        public String toString() {
            return super.toString();
        }

        /**
         * The same button deletes an existing purse through a dialog, or otherwise calls
         * MainActivity.purse(), which requires the host to be a MainActivity.
         */
        @Override
        protected void onClickButton() {
            if (PurseManager.getInstance().isExistPurse()) {
                PurseManager.getInstance().showPurseDeleteDialog(activity);
            }  else {
                ((MainActivity)activity).purse();
            }
        }

        @Override
        void onStart() {
            PurseManager.getInstance().setUpdateListener(this);
        }

        @Override
        void onStop() {
            super.onStop();
            PurseManager.getInstance().setUpdateListener(null);
        }

        @Override
        protected int getLayout() {
            return R.layout.row_menu_profile_card;
        }

        @Override
        protected boolean isVisibleButton() {
            // Always shown; the purse's existence changes only the button's icon and its action.
            return true;
        }
    }

    private class BalanceItem extends CommonMenuItem implements UpdateListener {
        BalanceItem(Activity activity)
        {
            super(activity, R.string.s_message_balance, R.drawable.ic_balance);
        }

        @Override
        public boolean isVisible() {
            return Core.getSuccessAuth();
        }

        @Override
        protected boolean isVisibleButton() {
            // Core.isCanPutBalance decides whether the top-up button appears; the balance itself
            // shows whenever the user is authorized.
            return Core.isCanPutBalance();
        }

        @Override
        protected String getButtonText() {
            return activity.getString(R.string.btn_put_balance);
        }

        @Override
        public String getDescription() {
            // The balance is formatted by Utils.amnt2Str, followed by a space and the currency
            // name from server settings.
            return Utils.amnt2Str((float) Core.getDriverBalanceSum()) + " " + ServerSettings.getCurrencyName();
        }

        @Override
        public String toString() {
            return super.toString();
        }

        @Override
        protected void onClickButton() {
            Core.showPaymentList();
        }

        /**
         * Core holds this item as the balance listener while the panel is started.
         */
        @Override
        void onStart() {
            Core.setUpdateBalanceListener(this);
        }

        @Override
        void onStop() {
            super.onStop();
            Core.setUpdateBalanceListener(null);
        }

        @Override
        protected int getLayout() {
            return R.layout.row_menu_profile_button;
        }

        @Override
        protected boolean isEnableButton() {
            return true;
        }
    }

    private class NavigatorItem extends CommonMenuItem {
        NavigatorItem(Activity activity)
        {
            super(activity, R.string.menu_navigation, R.drawable.ic_navigation);
        }

        @Override
        public boolean isVisible() {
            return Preferences.isUseNavigator();
        }

        @Override
        public void onClick() {
            // Starts the navigator with no order and the None order state.
            NavigatorManager.startNavigator(activity, null, false, Enums.OrderState.None);
        }
    }

    private class MyFilterItem extends CommonMenuItem {
        MyFilterItem(Activity activity)
        {
            super(activity, R.string.my_filters, R.drawable.ic_my_filter);
        }

        @Override
        public boolean isVisible() {
            // Visibility depends entirely on OrderFilterStorage.
            return OrderFilterStorage.getInstance().isVisibleCollection();
        }

        @Override
        public void onClick() {
            OrderFilterStorage.getInstance().showCollections();
        }
    }

    private class MyDistribItem extends CommonMenuItem {
        MyDistribItem(Activity activity)
        {
            super(activity, R.string.my_distribs, R.drawable.ic_my_distrib);
        }

        @Override
        public boolean isVisible() {
            // Both conditions must hold: distributions can be set, and the collection is marked
            // visible.
            return DistribOrdersParamsStorage.getInstance().isCanSetDistrib()
                  && DistribOrdersParamsStorage.getInstance().isVisibleCollection();
        }

        @Override
        public void onClick() {
            DistribOrdersParamsStorage.getInstance().showCollections();
        }
    }

    private class SetRatingLastOrder extends CommonMenuItem {
        SetRatingLastOrder(Activity activity)
        {
            super(activity, R.string.set_rating, R.drawable.ic_rating);
        }

        @Override
        public boolean isVisible() {
            // The row appears only while the last order can still be rated.
            return Orders.isCanSetRatingForLastOrder();
        }

        @Override
        public void onClick() {
           Orders.showSetRatingActivity(activity);
        }

    }

}
