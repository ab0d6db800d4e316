/*
 * Holds the server's crew-state list and the current state id in static fields shared by every
 * caller, and pushes them to at most one listener of each kind. The list arrives through
 * setCrewStates or is restored by load from a serialized file, and each list change fires both
 * notifications. The menu listener sees only states with canSet; the state listener sees the entry
 * matching the current id, or null. The id is stored apart from the list, so setting either one
 * alone still gives a matching lookup.
 */
package ru.zenrenix.www;

import java.util.ArrayList;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.misc.CrewState;
import ru.zenrenix.www.utils.Utils;

/**
 * The crew states the server knows and the crew's current one. The list is kept in a file
 * between starts; the listeners get the current values at once when set.
 */
public class CrewStates {
	private static final String FILE_NAME = "crew_states.dat";

	private static ArrayList<CrewState> crewStates = new ArrayList<CrewState>();
	/**
	 * -1 until the server reports a state; getCurrentCrewState then returns null unless some state
	 * has that id.
	 */
	private static int currentStateId = -1;
	private static UpdateCrewStateListener updateCrewStateListener;
	private static UpdateCrewStateListListener updateCrewStateListListener;

	public interface UpdateCrewStateListener {
		void update(CrewState crewState);
	}

	public interface UpdateCrewStateListListener {
		void update(ArrayList<CrewState> crewStates);
	}

	public static void setUpdateCrewStateListener(UpdateCrewStateListener listener) {
		updateCrewStateListener = listener;
		updateCrewState();
	}

	public static void setUpdateCrewStateListListener(UpdateCrewStateListListener listener) {
		updateCrewStateListListener = listener;
		updateCrewStateList();
	}

	/** запрос серверу на смену состояния экипажа */
	public static void sendCrewState(int stateId) {
		Network.getInstance().sendCrewState(stateId);
	}

	@SuppressWarnings("unchecked")
	public static void load() {
		Object stored = Utils.loadFileBySerializable(FILE_NAME);
		// A missing or unreadable file, or a stored object that is not an ArrayList, keeps the
		// previous list and fires no listener.
		if (stored instanceof ArrayList) {
			crewStates = (ArrayList<CrewState>) stored;
			updateCrewStateList();
			updateCrewState();
		}
	}

	/** список состояний от сервера */
	public static void setCrewStates(ArrayList<CrewState> states) {
		crewStates = states;
		// Persisted so load can restore it on the next start; the listeners then get the new list,
		// and the current id is looked up again in it.
		Utils.saveFileBySerializable(FILE_NAME, states);
		updateCrewStateList();
		updateCrewState();
	}

	/** текущее состояние экипажа от сервера */
	public static void setCurrentCrewState(int stateId) {
		currentStateId = stateId;
		updateCrewState();
	}

	/** null, пока сервер не сообщил известное состояние */
	public static CrewState getCurrentCrewState() {
		// Linear search; with duplicate ids the first match wins.
		for (CrewState state : crewStates)
			if (state.id == currentStateId)
				return state;
		return null;
	}

	public static boolean isCurrentStateNotAvail() {
		CrewState state = getCurrentCrewState();
		return state != null && state.systemState == CrewState.SYSTEM_STATE_NOT_AVAIL;
	}

	private static void updateCrewState() {
		if (updateCrewStateListener != null)
			updateCrewStateListener.update(getCurrentCrewState());
	}

	/** в меню - только те состояния, которые водитель может выбрать сам */
	private static void updateCrewStateList() {
		if (updateCrewStateListListener == null)
			return;
		ArrayList<CrewState> settable = new ArrayList<CrewState>();
		for (CrewState state : crewStates)
			if (state.canSet)
				settable.add(state);
		updateCrewStateListListener.update(settable);
	}
}
