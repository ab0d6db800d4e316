/*
 * A serializable record of one chat message with its text, display time, direction, and read and
 * delivery flags. del is transient, so a deletion selection never survives serialization.
 */
package ru.zenrenix.www.Storage.DriverMessage;

import java.io.Serializable;

/**
 * One message of a chain.
 */
public class PersonalMessage implements Serializable {
    /** The driver's own messages: the id the server acknowledges. */
    public long id = 0;
    public String text = "";
    /** The time as it is shown. */
    public String timeStr = "";
    /** From the opponent; false for the driver's own messages. */
    public boolean incoming = false;
    /** Not read yet by the driver. */
    public boolean isNew = false;
    /** The server has acknowledged the driver's message. */
    public boolean delivered = false;
    /** Selected for deletion on the chat screen. */
    public transient boolean del = false;
}
