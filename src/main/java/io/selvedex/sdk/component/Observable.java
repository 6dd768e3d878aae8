package io.selvedex.sdk.component;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Observers that are told a value.
 */
public class Observable<T> {
    /**
     * The copy-on-write list lets observers be added or removed during a notify; the loop sees the
     * list as it was when the loop began.
     */
    public final List<IObserver<T>> observers = new CopyOnWriteArrayList<>();

    public void notifyObservers(T value) {
        for (IObserver<T> observer : observers) {
            observer.update(value);
        }
    }
}
