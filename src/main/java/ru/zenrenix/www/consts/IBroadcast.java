/*
 * Empty marker interface: it declares no members.
 */
package ru.zenrenix.www.consts;

public interface IBroadcast {
}
