/*
 * Groups the app's enums as nested types. The numbered ones map each constant to a fixed int held
 * in a field, so reordering the constants doesn't change what is sent or read. Their value(int)
 * scans the constants and falls back to a default for an unknown number. The rest carry no
 * numbers.
 */
package ru.zenrenix.www.misc;

/** The app's enumerations; the numbers of those that travel to and from the server are fixed. */
public class Enums {

	/** State of the connection to the dispatcher server. */
	public enum NetworkStateEnum {
		/**
		 * value(int) turns an unknown number into disconected, so a bad value never shows as
		 * connected.
		 */
		connected(0), disconected(1), connecting(2);

		private final int number;

		NetworkStateEnum(int number) {
			this.number = number;
		}

		public int getNumber() {
			return number;
		}

		public static NetworkStateEnum value(int number) {
			for (NetworkStateEnum e : values()) if (e.number == number) return e;
			return disconected;
		}
	}

	/** State of the current order in the taximeter. */
	public enum OrderState {
		/**
		 * These numbers differ from GPRSOrderStateEnum's: Accepted is 3 here and 2 there, so
		 * convert between the two by meaning, not by number.
		 */
		None(0), NewOrder(1), Confirmed(2), Accepted(3), AtPlace(4), Inside(5), Border(6);

		private final int number;

		OrderState(int number) {
			this.number = number;
		}

		public int getNumber() {
			return number;
		}

		public static OrderState value(int number) {
			for (OrderState e : values()) if (e.number == number) return e;
			// An unknown number gives None, the no-order state.
			return None;
		}

		public boolean isNone() {
			return this == None;
		}

		public boolean isNewOrder() {
			return this == NewOrder;
		}

		public boolean isConfirmed() {
			return this == Confirmed;
		}

		public boolean isAcceptedOrAtPlace() {
			return this == Accepted || this == AtPlace;
		}

		/** Not yet accepted by the driver: no order, a new one, or one waiting for confirmation. */
		public boolean isBeforeAccepted() {
			return this == None || this == NewOrder || this == Confirmed;
		}

		public boolean isInside() {
			return this == Inside;
		}

		public boolean isBorder() {
			return this == Border;
		}
	}

	/** Which order an order card shows. */
	public enum OrderViewActEnum {
		/**
		 * Numbers 0 to 7 follow the declaration order; value() maps an unknown one to ParkOrder.
		 */
		ParkOrder(0), CurrentOrder(1), InQueueOrder(2), InsideOrder(3), OrderHistory(4), CombinedOrder(5),
		MyPreOrder(6), RequestOrder(7);

		private final int number;

		OrderViewActEnum(int number) {
			this.number = number;
		}

		public int getNumber() {
			return number;
		}

		public static OrderViewActEnum value(int number) {
			for (OrderViewActEnum e : values()) if (e.number == number) return e;
			return ParkOrder;
		}

		public boolean isCurrentOrder() {
			return this == CurrentOrder;
		}

		public boolean isInside() {
			return this == InsideOrder;
		}
	}

	/** State of an order as the server knows it from the driver. */
	public enum GPRSOrderStateEnum {
		/**
		 * Confirmed is 1 here and 2 in OrderState, and CancelledDrv has no OrderState counterpart.
		 */
		None(0), Confirmed(1), Accepted(2), AtPlace(3), Inside(4), CancelledDrv(5);

		private final int number;

		GPRSOrderStateEnum(int number) {
			this.number = number;
		}

		public int getNumber() {
			return number;
		}

		public static GPRSOrderStateEnum value(int number) {
			for (GPRSOrderStateEnum e : values()) if (e.number == number) return e;
			return None;
		}

		public boolean isNone() {
			return this == None;
		}

		public boolean isInside() {
			return this == Inside;
		}
	}

	/** Why the dispatcher took the current order away. */
	public enum CancelledOrderByDispState {
		/**
		 * Has no value(int), unlike the other numbered enums; getNumber converts one way only.
		 */
		None(0), DispAbortedOrder(1), DispFinishedOrder(2), DriverRemovedFromOrder(3);

		private final int number;

		CancelledOrderByDispState(int number) {
			this.number = number;
		}

		public int getNumber() {
			return number;
		}
	}

	/** Card-reader apps that take payments. */
	public enum MPosReaderEnum {
		/**
		 * toString gives the display title; "2can" can't be a Java identifier, so the constant is
		 * TwoCan.
		 */
		LifePay("LifePay"), TwoCan("2can");

		private final String title;

		MPosReaderEnum(String title) {
			this.title = title;
		}

		@Override
		public String toString() {
			return title;
		}
	}

	/** Kind of a filter or distribution set. */
	public enum CollectionType {
		User(0), System(1), Default(2);

		private final int number;

		CollectionType(int number) {
			this.number = number;
		}

		public int getNumber() {
			return number;
		}

		public static CollectionType value(int number) {
			for (CollectionType e : values()) if (e.number == number) return e;
			// An unknown number gives User.
			return User;
		}

		public boolean isDefault() {
			return this == Default;
		}

		@Override
		public String toString() {
			// User gets an empty label, so only system and default sets show a kind name.
			switch (this) {
				case System:
					return "Системный";
				case Default:
					return "По умолчанию";
				default:
					return "";
			}
		}
	}

	/** Colour of a park button. */
	public enum ParkColor {
		NoOrders, NoParking, HasOrdersNoCars, HasOrdersAndCars, CurrentPark
	}

	/** State of an order's online card payment. */
	public enum AutoPayStatusEnum {
		/**
		 * No numbers; isNone and isSuccess test the first and last constants.
		 */
		None, Create, SendReq, WaitPay, WaitConfirm, Error, Cancel, Success;

		public boolean isNone() {
			return this == None;
		}

		public boolean isSuccess() {
			return this == Success;
		}
	}

	/** Colours of buttons. */
	public enum ButtonColorEnum {
		simple, green, red, yellow
	}
}
