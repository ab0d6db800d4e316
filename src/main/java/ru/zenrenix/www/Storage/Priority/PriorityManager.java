/*
 * Holds, in one lazily created instance, the driver's current priority values and the sale list,
 * and pushes the values to a single listener. Both are replaced whole by setPriorities. Buying
 * only sends a request; the values change when the server's answer is passed to setPriorities.
 */
package ru.zenrenix.www.Storage.Priority;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.interfaces.UpdateValueListener;

/**
 * The driver's priority values and the priorities for sale, as the server sent them.
 */
public class PriorityManager {
    /**
     * volatile, so the double-checked creation in getInstance publishes a fully built instance.
     */
    private static volatile PriorityManager instance;

    private DriverPriority driverPriority = new DriverPriority();
    private Priorities sellPriorities = new Priorities();
    private UpdateValueListener updatePriorityValue;

    public static PriorityManager getInstance() {
        if (instance == null) {
            synchronized (PriorityManager.class) {
                if (instance == null)
                    instance = new PriorityManager();
            }
        }
        return instance;
    }

    /**
     * False until the server sends a non-empty sale list.
     */
    public boolean isExistPriorities() {
        return !sellPriorities.isEmpty();
    }

    public int getCommonPriority() {
        return driverPriority.commonPriority;
    }

    public int getRating() {
        return driverPriority.ratingPriority;
    }

    public Priorities getSellPriorities() {
        return sellPriorities;
    }

    /** One listener at a time. It gets the DriverPriority at once and on each change. */
    public void setUpdatePriorityValue(UpdateValueListener listener) {
        updatePriorityValue = listener;
        if (listener != null) listener.update(driverPriority);
    }

    /** The server takes the cost from the balance and answers the new values. */
    public void buyPriority(Priority priority) {
        Network.getInstance().sendBuyPriority(priority.id);
    }

    /** The server's values and sale list. */
    public void setPriorities(DriverPriority driverPriority, Priorities sellPriorities) {
        // Both references are kept as given, so later changes to these objects show through the
        // getters.
        this.driverPriority = driverPriority;
        this.sellPriorities = sellPriorities;
        if (updatePriorityValue != null) updatePriorityValue.update(driverPriority);
    }

    /** The parts of the driver's priority. */
    public static class DriverPriority {
        public int commonPriority = 0;
        public int staticPriority = 0;
        public int dynamicPriority = 0;
        public int ratingPriority = 0;
    }
}
