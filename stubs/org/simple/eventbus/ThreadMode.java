package org.simple.eventbus;

/**
 * Stand-in for AndroidEventBus's thread modes (the library is not served by the registry): the
 * thread that a {@link Subscriber} method is called on.
 */
public enum ThreadMode {
    /** On the main thread; at once when the event is posted there. */
    MAIN,
    /** On the thread that posts the event, before post returns. */
    POST,
    /** On the bus's background thread, one event after another. */
    ASYNC
}
