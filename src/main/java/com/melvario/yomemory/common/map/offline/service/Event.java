/*
 * Commands posted on the EventBus to MapOfflineService subclasses, each carrying a city ID. The
 * subclasses differ only by type, which is how a subscriber tells begin, pause and remove apart;
 * NONE (null) asks for all cities.
 */
package com.melvario.yomemory.common.map.offline.service;

/**
 * Event API of {@link MapOfflineService}
 */
public class Event<ID> {
    public static final Object NONE = null;
    private ID value;

    public Event(ID value) {
        this.value = value;
    }

    public ID getValue() {
        return value;
    }

    public static final class BeginEvent<ID> extends Event<ID> {
        public BeginEvent(ID value) {
            super(value);
        }
    }

    public static final class PauseEvent<ID> extends Event<ID> {
        public PauseEvent(ID value) {
            super(value);
        }
    }

    public static final class RemoveEvent<ID> extends Event<ID> {
        public RemoveEvent(ID value) {
            super(value);
        }
    }
}
