package org.simple.eventbus;

/**
 * Stand-in for AndroidEventBus's event record (the library is not served by the registry): a
 * sticky event together with the tag it was posted with, as {@link EventBus#getStickyEvents()}
 * lists them.
 */
public final class EventType {
    /** The tag of events posted, and of subscribers declared, without one. */
    public static final String DEFAULT_TAG = "default_tag";

    public final Object event;
    public final String tag;

    EventType(Object event, String tag) {
        this.event = event;
        this.tag = tag;
    }
}
