package io.selvedex.sdk.component;

/**
 * Receives each value that an Observable notifies, synchronously on the notifying thread.
 */
public interface IObserver<T> {
    void update(T value);
}
