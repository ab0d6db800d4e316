/*
 * The keys SoundWrapper.playEvent hands to SoundStorage to find each event's sound.
 */
package ru.zenrenix.www.media;

/** Events of the app that may have a sound of their own. */
public enum SoundEvents {
	None, FreeOrder, IncomingOrder, InternalMessage, RefuseOrder
}
