package io.selvedex.sdk.component;

import io.selvedex.sdk.domain.model.EventModel;

import org.json.JSONException;

/**
 * Puts events into the upload queue, keeps the queue and uploads it.
 */
public class EventSender {
    public final EventQueue eventQueue;

    public EventSender(EventQueue eventQueue) throws SenderException {
        // A null queue is refused at construction.
        if (eventQueue == null) {
            throw new SenderException();
        }
        this.eventQueue = eventQueue;
    }

    public void enqueue(EventModel event, String category) {
        try {
            // The category is added to the event's JSON, replacing any existing "category".
            eventQueue.queue.offer(event.toJson().put("category", category));
        } catch (JSONException e) {
            AbxLog.e("EventSender : " + e, true);
        }
    }

    /** Writes the queue to the event store. */
    public void flush() {
        eventQueue.save();
    }

    public void sendQueuedEvents() {
        // Runs on the calling thread.
        new EventQueue.SendTask(eventQueue).run();
    }

    public static class SenderException extends Exception {
    }
}
