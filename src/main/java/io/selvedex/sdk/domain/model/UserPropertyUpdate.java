/*
 * Records property changes as a FIFO queue of items, each pairing an operation with a key and
 * value; add enqueues SET items only.
 */
package io.selvedex.sdk.domain.model;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The changes to the user's properties, applied in order.
 */
public class UserPropertyUpdate {
    public enum Operation { SET, REMOVE }

    public static class Item {
        public final Operation operation;
        public String key;
        public final Object value;

        public Item(Operation operation, String key, Object value) {
            this.operation = operation;
            this.key = key;
            this.value = value;
        }
    }

    /**
     * An unbounded concurrent queue, so offer never rejects an item and several threads can add
     * while another drains in order.
     */
    public final Queue<Item> queue = new ConcurrentLinkedQueue<>();

    public void add(String key, Object value) {
        queue.offer(new Item(Operation.SET, key, value));
    }
}
