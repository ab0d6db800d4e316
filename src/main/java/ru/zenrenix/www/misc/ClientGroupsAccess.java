/*
 * Serializable rule data; by default a field is shown only after the order is accepted.
 */
package ru.zenrenix.www.misc;

import java.io.Serializable;

/** The server's rule for one client group: who may see the client's name. */
public class ClientGroupsAccess implements Serializable {
	public Access access = new Access();

	/** Who may see an order field: after the order is accepted when afterAccept is set, before it when beforeAccept is. */
	public static class Access implements Serializable {
		public boolean beforeAccept;
		public boolean afterAccept = true;

		public boolean isHaveAccess(Enums.OrderState state, boolean isClickFullOrder, boolean clientAbsent) {
			// None, NewOrder and Confirmed read beforeAccept; Accepted, AtPlace, Inside and Border
			// read afterAccept.
			return state.isBeforeAccepted() ? beforeAccept : afterAccept;
		}
	}
}
