/*
 * Data holder for one refusal reason: id, display name and the needComment flag.
 */
package ru.zenrenix.www.Storage.RefusalReasons;

/** A reason the driver may give for refusing an order; some need a comment. */
public class RefusalReason {
	public int id;
	public String name = "";
	public boolean needComment;
}
