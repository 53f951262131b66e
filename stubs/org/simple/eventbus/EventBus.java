package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for AndroidEventBus (org.simple:androideventbus is not served by the registry), with
 * the members that the app calls. A registered object's {@link Subscriber} methods, its own and
 * its superclasses', receive every posted event that is an instance of their parameter type and
 * carries their tag, on the thread that their {@link ThreadMode} names. Sticky events are also
 * kept, in the order posted, until removed, and are handed to objects registered with
 * {@link #registerSticky(Object)}.
 */
public class EventBus {

    private static final String TAG = "EventBus";
    private static final EventBus DEFAULT = new EventBus();

    private final Map<Object, List<Method>> subscribers = new IdentityHashMap<>();
    private final List<EventType> stickyEvents = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService asyncExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public void register(Object subscriber) {
        List<Method> methods = new ArrayList<>();
        for (Class<?> type = subscriber.getClass(); type != null && type != Object.class;
             type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Subscriber.class) && method.getParameterTypes().length == 1) {
                    method.setAccessible(true);
                    methods.add(method);
                }
            }
        }
        synchronized (this) {
            subscribers.put(subscriber, methods);
        }
    }

    /**
     * Registers the object, then hands it each sticky event that one of its methods takes.
     */
    public void registerSticky(Object subscriber) {
        register(subscriber);
        for (EventType sticky : getStickyEvents()) {
            deliver(subscriber, sticky.event, sticky.tag);
        }
    }

    public synchronized void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    public void post(Object event) {
        post(event, EventType.DEFAULT_TAG);
    }

    public void post(Object event, String tag) {
        List<Object> targets;
        synchronized (this) {
            targets = new ArrayList<>(subscribers.keySet());
        }
        for (Object subscriber : targets) {
            deliver(subscriber, event, tag);
        }
    }

    public void postSticky(Object event) {
        postSticky(event, EventType.DEFAULT_TAG);
    }

    public void postSticky(Object event, String tag) {
        synchronized (this) {
            stickyEvents.add(new EventType(event, tag));
        }
        post(event, tag);
    }

    /**
     * The sticky events not yet removed, oldest first; a copy, so the caller may remove events
     * while going through it.
     */
    public synchronized List<EventType> getStickyEvents() {
        return new ArrayList<>(stickyEvents);
    }

    public void removeStickyEvent(Class<?> eventClass) {
        removeStickyEvent(eventClass, EventType.DEFAULT_TAG);
    }

    /**
     * Removes the sticky events of exactly this class that were posted with this tag.
     */
    public synchronized void removeStickyEvent(Class<?> eventClass, String tag) {
        for (Iterator<EventType> it = stickyEvents.iterator(); it.hasNext(); ) {
            EventType sticky = it.next();
            if (sticky.event.getClass() == eventClass && sticky.tag.equals(tag)) {
                it.remove();
            }
        }
    }

    private void deliver(final Object subscriber, final Object event, String tag) {
        List<Method> methods;
        synchronized (this) {
            methods = subscribers.get(subscriber);
        }
        if (methods == null) {
            return;
        }
        for (final Method method : methods) {
            Subscriber annotation = method.getAnnotation(Subscriber.class);
            if (!annotation.tag().equals(tag) || !method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            Runnable call = () -> invoke(subscriber, method, event);
            switch (annotation.mode()) {
                case POST:
                    call.run();
                    break;
                case ASYNC:
                    asyncExecutor.execute(call);
                    break;
                default:
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        call.run();
                    } else {
                        mainHandler.post(call);
                    }
                    break;
            }
        }
    }

    private void invoke(Object subscriber, Method method, Object event) {
        // An object unregistered after the event was queued no longer receives it.
        synchronized (this) {
            if (!subscribers.containsKey(subscriber)) {
                return;
            }
        }
        try {
            method.invoke(subscriber, event);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "cannot call " + method, e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            Log.e(TAG, "subscriber failed: " + method, cause);
        }
    }
}
