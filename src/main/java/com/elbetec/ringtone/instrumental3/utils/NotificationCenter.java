package com.elbetec.ringtone.instrumental3.utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs the observers added for a name each time a notification of that name is posted.
 */
public class NotificationCenter {

    private static NotificationCenter defaultCenter;

    private final HashMap<String, ArrayList<Runnable>> observers = new HashMap<>();

    public static synchronized NotificationCenter defaultCenter() {
        if (defaultCenter == null) {
            defaultCenter = new NotificationCenter();
        }
        return defaultCenter;
    }

    public void addObserver(String name, Runnable observer) {
        if (!observers.containsKey(name)) {
            observers.put(name, new ArrayList<>());
        }
        observers.get(name).add(observer);
    }

    public void removeObserver(String name, Runnable observer) {
        if (observers.containsKey(name)) {
            observers.get(name).remove(observer);
        }
    }

    public void postNotification(String name) {
        if (observers.containsKey(name)) {
            // A copy, so an observer may remove itself while running.
            for (Runnable observer : new ArrayList<>(observers.get(name))) {
                observer.run();
            }
        }
    }
}
