package app.events;

import java.util.Observable;

/**
 * Process-wide channel that tells observers something changed.
 */
public class ChangeNotifier extends Observable {

    private static ChangeNotifier instance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ChangeNotifier getInstance() {
        if (instance == null) {
            instance = new ChangeNotifier();
        }
        return instance;
    }

    /**
     * Passes data to every observer. The data is a Pair: (5, 0) call state changed,
     * (5, 1) blacklist changed, (5, 2) whitelist changed.
     */
    public void notifyChange(Object data) {
        // Without setChanged, notifyObservers does nothing. The flag clears again after observers
        // are notified.
        setChanged();
        notifyObservers(data);
    }
}
