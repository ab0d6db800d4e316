/*
 * Run states of the taximeter, set by TaximeterData: init gives Inited, start, stop and terminate
 * give their own states, and stopWaiting returns Waiting to Inited.
 */
package ru.zenrenix.www.misc;

/** Run state of the taximeter: Off until an order or a border ride inits it. */
public enum TaximeterState {
	Off, Inited, Started, Stoped, Waiting, Terminated;

	public boolean isInited() {
		return this == Inited;
	}

	public boolean isStarted() {
		return this == Started;
	}

	public boolean isStoped() {
		return this == Stoped;
	}

	public boolean isWaiting() {
		return this == Waiting;
	}

	public boolean isTerminated() {
		return this == Terminated;
	}
}
