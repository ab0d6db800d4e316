/*
 * Builds a list of order-detail rows inside this LinearLayout and rebuilds every row on each
 * update. Callers supply an Activity, an order with its state and a cars flag, and an info type.
 * Each setter calls update, which clears the children. For the full type it then adds title,
 * warnings, the address item, text rows, standard attributes and custom attributes; for the rating
 * type it adds only the address item and two rows. Most rows are shown only when a ServerSettings
 * or Orders check passes for the state and cars flag, and OEC orders skip those checks.
 */
package ru.zenrenix.www.view;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import ru.zenrenix.www.Order;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Attributes.Attribute;
import ru.zenrenix.www.Storage.Market.Market;
import ru.zenrenix.www.Storage.Market.MarketsStorage;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.utils.Utils;

public class OrderInfoView extends LinearLayout implements UpdateListener{
    /**
     * FULL_INFO and RATING_INFO are the values update handles; any other type clears the layout
     * and adds nothing.
     */
    public static final int FULL_INFO = 0;
    public static final int RATING_INFO = 1;

    /**
     * Used to inflate rows and to query Orders; update returns without drawing anything while it
     * is null.
     */
    protected Activity activity;
    protected Order order;
    protected Enums.OrderState state;
    protected boolean isCars;
    /**
     * Created on the first update and reused, so each rebuild re-adds the same item rather than a
     * new one.
     */
    protected AddressOrderItem addressOrderItem;
    protected int typeInfo = FULL_INFO;

    public OrderInfoView(Context context) {
        super(context);
    }

    public OrderInfoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderInfoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setActivity(Activity activity){
        this.activity = activity;
    }

    /**
     * All three fields are stored before update reads them; nothing is drawn until an activity has
     * also been set.
     */
    public void setOrder(Order order, Enums.OrderState state, boolean isCars){
        this.order = order;
        this.state = state;
        this.isCars = isCars;
        update();
    }

    /**
     * Sets the activity first so the update triggered next can build rows, then shows the order as
     * Inside and not cars.
     */
    public void setOrder(Activity activity, Order order){
        setActivity(activity);
        setOrder(order, Enums.OrderState.Inside, false);
    }

    /**
     * Rebuilds at once with the new type.
     */
    public void setTypeInfo(int typeInfo){
        this.typeInfo = typeInfo;
        update();
    }

    protected void create(){
        // Casts the view's own context rather than using the activity field, so the view must be
        // created with an Activity context.
        addressOrderItem = new AddressOrderItem((Activity) getContext());
    }

    @Override
    public void update() {
        if(activity == null)
            return;

        if(addressOrderItem == null)
            create();

        // Clearing first means repeated setter calls rebuild the list instead of appending
        // duplicate rows.
        removeAllViews();

        switch (typeInfo){
            case FULL_INFO:
                if (ServerSettings.isShowOrderId())
                    addOrderTitle();

                addWarning();

                addAddressOrderItem();
                addInfo();
                addStandardAttributes();
                addAttributes();
                break;
            case RATING_INFO:
                addAddressOrderItem();
                addRatingInfo();
                break;
        }

    }

    /**
     * The address item uses params with 4 dp side margins, narrower than the 16 dp used for other
     * rows, and is refreshed with the current order after being added.
     */
    protected void addAddressOrderItem(){
        addView(addressOrderItem.getView(), getLLAddressLayoutParams());
        addressOrderItem.update(order, state, isCars);
    }

    /**
     * Rows are added in this fixed order; a row needs a non-empty value and, for most rows, a
     * visibility check that OEC orders bypass.
     */
    protected void addInfo() {

        String sms = Orders.getClientSmsStatus(activity, order, state, isCars);
        if (sms != null)
            addOrderInfo(R.string.order_str_client_sms_status, sms);
        String callBack = Orders.getCallBackToClientState(activity, order, state, isCars);
        if (callBack != null)
            addOrderInfo(R.string.order_str_call_back_to_client_state, callBack);

        if ((order.isOECOrder() || ServerSettings.isVisibleCustomer(state, isCars)) && !Utils.isEmpty(order.customer))
            addOrderInfo(R.string.order_str_customer, order.customer);

        if (!Utils.isEmpty(order.clientName) && (order.isOECOrder() || Orders.isClientNameVisible(state, order.clientGroupId, isCars)))
            addOrderInfo(order.isJurPerson() ? R.string.order_str_jur_person : R.string.order_str_fiz_person, order.clientName);

        // Only ratings above 0 and at most 5 are drawn, so 0 (no rating) or 6 adds no row.
        if(order.clientRating > 0 && order.clientRating <= 5 && ServerSettings.isVisibleClientRating(state, isCars, order.clientAbsent)) {
            addRating(order.clientRating);
        }

        // The payment row uses the btn_calc string as its header and appears only for orders that
        // are not cashless.
        if ((order.isOECOrder() || ServerSettings.isVisiblePaymentType(state, isCars)) && !order.isCashless())
            addOrderInfo(R.string.btn_calc, getContext().getString(R.string.order_str_not_cashless));

        // The tariff is hidden for orders created through a market that set a fixed sum or tariff;
        // for example, market id 3 with tariff id 7 hides it even when a tariff name exists.
        if((order.isOECOrder() || ServerSettings.isVisibleTariff(state, isCars)) && !(order.creatorTaxiMarketId > 0 && (order.marketFixedSum > 0 || order.marketTariffId > 0)) && !Utils.isEmpty(order.getTariffName()))
            addOrderInfo(R.string.order_str_tariff, order.getTariffName());

        if(!Utils.isEmpty(order.udsName) && (order.isOECOrder() || ServerSettings.isVisibleUdsName(state, isCars)))
            addOrderInfo(R.string.order_str_uds, order.udsName);

        if ((order.isOECOrder() || ServerSettings.isVisibleComment(state, isCars)) && !Utils.isEmpty(order.comments))
            addOrderInfo(R.string.order_str_comment, order.comments);
        // The passenger row has no visibility check beyond a non-empty value.
        if (!Utils.isEmpty(order.passenger))
            addOrderInfo(R.string.order_str_passenger, order.passenger);
        if (order.amount > 0 && (order.isOECOrder() || ServerSettings.isVisibleAmount(state, isCars)))
            addOrderInfo(R.string.s_stat_text_summ, Utils.amnt2Str(order.amount));
        if ((order.isOECOrder() || ServerSettings.isVisibleOrderType(state, isCars)) && order.isHourly)
            addOrderInfo(R.string.order_str_type, getContext().getString(R.string.order_str_hourly));

        if (!Utils.isEmpty(order.clientPhone) && (order.isOECOrder() || ServerSettings.isVisiblePhone(state, isCars, order.clientAbsent)))
            addOrderInfo(R.string.order_str_phone, order.clientPhone);
        // The creator name needs the market to be found in MarketsStorage with showCreatorTaxiName
        // set; an unknown id yields null and no row.
        if(order.creatorTaxiMarketId > 0 && !Utils.isEmpty(order.creatorTaxiName)){
            Market market = MarketsStorage.getMarketById(order.creatorTaxiMarketId);
            if(market != null && market.showCreatorTaxiName)
                addOrderInfo(R.string.order_str_service_creator, order.creatorTaxiName);
        }
        if (!Utils.isEmpty(order.flightNumber))
            addOrderInfo(R.string.flightNumber, order.flightNumber);
    }

    /**
     * A reduced set for rating mode, using the same customer and payment rules as addInfo.
     */
    protected void addRatingInfo() {

        if ((order.isOECOrder() || ServerSettings.isVisibleCustomer(state, isCars)) && !Utils.isEmpty(order.customer))
            addOrderInfo(R.string.order_str_customer, order.customer);

        if ((order.isOECOrder() || ServerSettings.isVisiblePaymentType(state, isCars)) && !order.isCashless())
            addOrderInfo(R.string.btn_calc, getContext().getString(R.string.order_str_not_cashless));
    }

    protected void addOrderTitle() {
        // Ids of 0 or below add no title row.
        if (order.id > 0) {
            addOrderInfo(R.string.s_order, " №" + order.id);
        }
    }

    /**
     * Adds up to three red warnings, each with its header hidden because addRedValueText receives
     * stringId 0.
     */
    protected void addWarning() {
        if (state.isConfirmed())
            addWarning(R.string.order_wait_accepted);

        if (order.isPersonalOrder)
            addWarning(R.string.order_personal_from_customer);

        // Only shown while the order state is none.
        if (!order.crewCanGetOrder && state.isNone()) {
            addWarning(R.string.order_crew_cant_get_order);
        }
    }

    protected void addStandardAttributes() {
        // Each standard attribute for this state and cars flag becomes an icon row; the 8 padding
        // is in raw pixels, not dp.
        Order.StandardAttribute[] standartAttl = order.getStandardAttribute(state, isCars);
        for (Order.StandardAttribute standartAttribute : standartAttl) {
            // Inflating with a null parent drops the row root's layout params, so addView supplies
            // them.
            View view = activity.getLayoutInflater().inflate(R.layout.row_standart_attribute, null);
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(standartAttribute.iconId);
            view.findViewById(R.id.icon).setPadding(8, 0, 0, 0);
            view.findViewById(R.id.icon).setVisibility(VISIBLE);
            ((TextView) view.findViewById(R.id.text)).setText(standartAttribute.stringId);
            addView(view, getLLLayoutParams());
        }
    }

    protected void addAttributes() {
        Attribute[] attrList = order.getAttributes();
        for (Attribute attribute : attrList) {
            View view = activity.getLayoutInflater().inflate(R.layout.row_attribute, null);
            AttributeView attributeView = ((AttributeView) view.findViewById(R.id.av_short_name));
            attributeView.setAttribute(attribute);
            // The short-name badge is removed from layout (GONE) when the attribute has no short
            // name; the name text is always set.
            attributeView.setVisibility(attribute.isExistShortName() ? VISIBLE : GONE);
            ((TextView) view.findViewById(R.id.tv_name)).setText(attribute.name);
            addView(view, getLLLayoutParams());
        }
    }

    protected void addWarning(int stringId) {
        // Passing 0 gives an empty header, which getRowOrderInfo hides.
        addRedValueText(0, getContext().getString(stringId));
    }

    /**
     * Same row as addOrderInfo with the value text coloured green_main.
     */
    protected void addGreenValueText(int stringId, CharSequence value) {
        View view = getRowOrderInfo(getContext().getString(stringId), value);
        ((TextView) view.findViewById(R.id.tv_text)).setTextColor(getResources().getColor(R.color.green_main));
        addView(view, getLLLayoutParams());
    }

    protected void addRedValueText(int stringId, CharSequence value) {
        // Only positive ids are looked up, because 0 is not a valid resource id.
        View view = getRowOrderInfo(stringId > 0 ? getContext().getString(stringId) : "", value);
        ((TextView) view.findViewById(R.id.tv_text)).setTextColor(getResources().getColor(R.color.red_main));
        addView(view, getLLLayoutParams());
    }

    protected void addOrderInfo(int stringId, CharSequence value) {
        addView(getRowOrderInfo(getContext().getString(stringId), value), getLLLayoutParams());
    }

    protected void addRating(float rating) {
        View view = activity.getLayoutInflater().inflate(R.layout.row_rating, null);
        ((TextView) view.findViewById(R.id.tv_name)).setText(R.string.rating);
        RatingBar ratingBar = ((RatingBar) view.findViewById(R.id.rating_bar));
        ratingBar.setRating(rating);
        // Indicator mode shows the rating without letting the user change it.
        ratingBar.setIsIndicator(true);
        addView(view, getLLLayoutParams());
    }

    protected View getRowOrderInfo(CharSequence str_header, CharSequence str_value) {
        View result = activity.getLayoutInflater().inflate(R.layout.row_order_info, null);
        TextView textView = ((TextView) result.findViewById(R.id.tv_name));
        textView.setText(str_header);
        // An empty header is hidden with GONE so the value alone fills the row.
        textView.setVisibility(TextUtils.isEmpty(str_header) ? GONE : VISIBLE);
        ((TextView) result.findViewById(R.id.tv_text)).setText(str_value);

        return result;
    }

    protected LayoutParams getLLAddressLayoutParams(){
        // hor_k 1 gives 4 dp left and right margins.
        return createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
    }

    protected LayoutParams getLLLayoutParams(){
        // hor_k 4 gives 16 dp left and right margins.
        return createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 4);
    }

    /**
     * Every row gets weight 1, 4 dp top and bottom margins, and 4*hor_k dp side margins converted
     * with the display density; at density 2.0 and hor_k 4 that is 32 px per side and 8 px top and
     * bottom.
     */
    protected LayoutParams createLayoutParams(int width, int height, int hor_k){
        LayoutParams params = new LayoutParams(width, height);
        params.weight = 1;
        int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getContext().getResources().getDisplayMetrics());
        params.leftMargin = params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4*hor_k, getContext().getResources().getDisplayMetrics());
        params.bottomMargin = params.topMargin = dp;

        return params;
    }
}
