/*
 * Holds one order's data in public fields and decides what the driver may see of it. Display
 * helpers ask ServerSettings with the order's state: the short source address, the destination and
 * the order-kind icons each depend on that answer, while a partner order (creatorTaxiMarketId
 * above 0) always shows its destination and kinds. Times are formatted in the device's default
 * locale, and distances are converted through Core. The class is abstract; OrderListItem adds the
 * list and history state.
 */
package ru.zenrenix.www;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.www.Storage.Attributes.Attribute;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.RoutePoints;

/**
 * One order as the server sends it: addresses, route, client, money and flags. Times are server
 * milliseconds, distances kilometres.
 */
public abstract class Order implements Serializable {
	/**
	 * The order's identity: OrderListItem equality and hash use only this value, and OrderList
	 * finds orders by it.
	 */
	public int id;

	public String sourceAddress = "";
	/** Given before the order is accepted when the server hides the full source address. */
	public String sourceShortAddress = "";
	public String sourcePointDescription = "";
	/**
	 * Kilometres from the crew to the source; OrderList.sort orders by it, and getDistFromCrewText
	 * converts it to the driver's unit first.
	 */
	public double distFromCrew;
	public long sourceTime;
	public boolean isShowSourceTime;
	/**
	 * Starts as an empty array, so getStopString can join it before any stops are set.
	 */
	public String[] stops = new String[0];
	public String destAddress = "";
	public String destPointDescription = "";
	public RoutePoints route = new RoutePoints();

	public boolean isPrior;
	public boolean isHourly;
	public boolean isCountry;
	public boolean isPersonalOrder;
	public boolean crewCanGetOrder = true;
	public boolean isCombinedOrders;
	/**
	 * Parts of a combined order, kept in an OrderList whose park id is 0.
	 */
	public OrderList combinedOrders = new OrderList(0);

	public String customer = "";
	public String clientName = "";
	public int clientGroupId;
	public boolean jurPerson;
	public float clientRating;
	public String clientPhone = "";
	public String passenger = "";
	public boolean clientAbsent;
	/** 0 none, 1 calling, 2 answered, 3 busy, 4 no answer, 5 error. */
	public int callBackToClientState;
	/** -1 none, 0 and 1 in work, 2 sent, 3 delivered, 4 error. */
	public int clientSmsStatus = -1;

	public int tariffId;
	public String tariffName = "";
	public String udsName = "";
	public String comments = "";
	public String flightNumber = "";
	/**
	 * May stay null; getAttributes returns an empty array in that case.
	 */
	public Attribute[] attributes;

	/**
	 * OrderListItem.getAmount returns marketFixedSum instead when that is above 0.
	 */
	public float amount;
	public boolean cashless;
	public float cashSum;
	public float cashlessSum;
	public float bonusSum;
	/** Part of the fare may be paid by the client's bonuses. */
	public boolean useBonus;
	/**
	 * Server milliseconds; getTimeFromEndOrderInMSec measures from it.
	 */
	public long finishTime;

	/** The partner service that created the order (0 = our own), its fixed sum and tariff. */
	public int creatorTaxiMarketId;
	public String creatorTaxiName = "";
	public float marketFixedSum;
	public int marketTariffId;

	/** An icon and a text from resources for an order kind. */
	public static class StandardAttribute {
		/**
		 * Drawable and string resource ids.
		 */
		public final int iconId;
		public final int stringId;

		StandardAttribute(int iconId, int stringId) {
			this.iconId = iconId;
			this.stringId = stringId;
		}
	}

	/** An order passed on by a partner service; the card shows all of it. */
	public boolean isOECOrder() {
		return creatorTaxiMarketId > 0;
	}

	public boolean isCashless() {
		return cashless;
	}

	public boolean isJurPerson() {
		return jurPerson;
	}

	public String getTariffName() {
		return tariffName;
	}

	/** The short source address before the order is accepted, when the server asks for it. */
	public String getSourceAddress(Enums.OrderState state) {
		// The short address wins only when all hold: the state is None or NewOrder, the server
		// setting is on, and the short address is non-empty. An accepted order, or an empty short
		// address, falls back to the full sourceAddress.
		if ((state.isNone() || state.isNewOrder()) && ServerSettings.isUseShortSourceAddressBeforeAccept()
				&& sourceShortAddress != null && !sourceShortAddress.isEmpty())
			return sourceShortAddress;
		return sourceAddress;
	}

	public String getDistFromCrewText() {
		// Converted to kilometres or miles first, then to text.
		return Core.getStringDist(Core.getDistKmOrMile(distFromCrew));
	}

	public String getSourceTimeStr() {
		return formatTime(sourceTime, "dd.MM HH:mm");
	}

	public boolean isVisibleDest(Enums.OrderState state, boolean onParking) {
		// A partner order always shows its destination; otherwise the server setting for this
		// state and parking flag decides.
		return isOECOrder() || ServerSettings.isVisibleDestAdr(state, onParking);
	}

	public String getClientPhone(Enums.OrderState state) {
		return clientPhone;
	}

	public Attribute[] getAttributes() {
		// Never null: a fresh empty array when the server gave no attributes.
		return attributes != null ? attributes : new Attribute[0];
	}

	/** The order kinds shown as icons, if the server lets the order type be seen. */
	public StandardAttribute[] getStandardAttribute(Enums.OrderState state, boolean isCars) {
		ArrayList<StandardAttribute> list = new ArrayList<>();
		// Prior comes before country; an order may get both icons, and a hidden order type gives
		// an empty array.
		if (isOECOrder() || ServerSettings.isVisibleOrderType(state, isCars)) {
			if (isPrior)
				list.add(new StandardAttribute(R.drawable.ic_access_time, R.string.by_time));
			if (isCountry)
				list.add(new StandardAttribute(R.drawable.ic_navigation, R.string.order_str_country));
		}
		return list.toArray(new StandardAttribute[0]);
	}

	public long getTimeFromEndOrderInMSec() {
		// Server time minus finishTime, so it grows as time passes after the finish.
		return Core.getServerCurrentTimeMillis() - finishTime;
	}

	static String formatTime(long timeMsec, String pattern) {
		// A new formatter for each call, so no formatter state is shared between callers; the
		// default locale is read at call time.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMsec));
	}
}
