/*
 * Extends the order with what the taximeter needs at payment: the hand-sum rules, the
 * partner-service payout, the fiscal receipt state and the bill's number. TaximeterData fills
 * handSum and minHandSum from the tariff and sets the cash and cashless parts. It marks a border
 * ride by a generated borderGUID. getBillNumber and getCashlessSumForBill turn these into text for
 * the bill.
 */
package ru.zenrenix.www.misc;

import android.content.Context;

import ru.zenrenix.www.Order;
import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Utils;

/**
 * The order the taximeter runs, or a border ride without an order (borderGUID), with the fare's
 * split into cash, cashless and bonus parts.
 */
public class OrderData extends Order {
	/** The driver types the fare by hand. */
	public boolean handSum;
	/**
	 * Above zero only when the tariff uses a hand sum; then it holds that tariff's minimum sum.
	 */
	public float minHandSum;
	/** What the driver gets when the partner service sets it; the client pays that service. */
	public float costForDriver;
	public String phone = "";
	public boolean tpOrderAndUseBonusOrBankCard;
	/** null for an order. */
	public String borderGUID;
	/** null until a receipt is asked for. */
	public FiscalStatus fiscalStatus;

	public enum FiscalStatus {
		Waiting, Completed, Failed;

		public boolean isCompleted() {
			return this == Completed;
		}
	}

	public boolean isCanUseBonus() {
		return useBonus;
	}

	public boolean isUseCostForDriver() {
		// Any positive payout turns the partner mode on; 0 or below leaves it off.
		return costForDriver > 0;
	}

	public String getBillNumber(Context context) {
		// An id above 0 gives the order label with "№" and the id, e.g. №125; 0 or below, as on a
		// border ride, gives the border label alone.
		return id > 0 ? context.getString(R.string.s_order) + " №" + id : context.getString(R.string.menu_border);
	}

	public String getCashlessSumForBill() {
		return Utils.amnt2Str(cashlessSum);
	}
}
