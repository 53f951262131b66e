/*
 * Runs one file task at a time on a background thread inside an Android service. onCreate builds
 * the model through createModel and registers with the default EventBus. onStartCommand drops
 * requests that have no path or arrive while the model has a current status. Otherwise it asks
 * prepareTask whether to go ahead, then clears the stop flag, stores the path and starts a thread
 * named by getName that calls runTask. finishTask runs after runTask returns or throws; it clears
 * the current status, posts an ALL_FINISH ProgressEvent and leaves the foreground state.
 */
package com.melvario.yomemory.common.service;

import android.app.Service;
import android.content.Intent;
import android.support.annotation.NonNull;

import org.simple.eventbus.EventBus;
import org.melvario.mvc.Named;
import org.melvario.util.ObjectUtils;

public abstract class BaseFileService<S extends FileStatus, M extends FileTaskState<S>>
        extends Service implements Named {

    private M model;

    @Override
    public void onCreate() {
        super.onCreate();
        model = createModel();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        model.stop = true;
    }

    @Override
    public final int onStartCommand(Intent intent, final int flags, final int startId) {
        if (null != intent) {
            final String path = intent.getStringExtra("path");
            // A non-null current status is taken as a task still in progress, so a second start
            // request is ignored until finishTask clears it.
            if (ObjectUtils.isEmpty(path) || null != model.getCurrentStatus()) {
                return super.onStartCommand(intent, flags, startId);
            }
            if (!prepareTask(intent, flags, startId)) {
                return super.onStartCommand(intent, flags, startId);
            }
            // Cleared before the thread starts, so a stop flag left set earlier does not end the
            // new task.
            model.stop = false;
            model.setPath(path);
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        runTask();
                    } finally {
                        // In finally so the status is cleared and ALL_FINISH posted even when
                        // runTask throws; without it the service would go on refusing every later
                        // start.
                        finishTask();
                    }
                }
            }, getName());
            thread.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    protected M getModel() {
        return model;
    }

    /**
     * prepare before task runs.
     *
     * @param intent  task start intent.
     * @param flags   additional data about this start request.
     * @param startId unique integer representing this specific request to start
     * @return true if task is ready.
     */
    protected abstract boolean prepareTask(Intent intent, final int flags, int startId);

    @NonNull
    protected abstract M createModel();

    /**
     * run real task
     *
     * @return true for success
     */
    protected abstract boolean runTask();

    private void finishTask() {
        model.setCurrentStatus(null);
        postAllFinished();
        stopForeground(true);
    }

    private void postAllFinished() {
        EventBus.getDefault().post(
                new ProgressEvent(ProgressEvent.EventType.ALL_FINISH, model, null));
    }

}
