/*
 * Runs one file-processing job per intent on the IntentService worker thread and reports its
 * progress over the default EventBus. For each intent a subclass builds the model in createModel.
 * doProcess then does the work and calls postFileBegin, postProcess, onFileSuccess or
 * onFileFailed, which post ProgressEvents carrying the shared model and tagged with getName().
 * Once doProcess returns or throws, the current status is cleared, an ALL_FINISH event is posted
 * and the service leaves foreground mode. The model field is replaced on every intent, so the
 * helpers always act on the model built for the intent now being handled.
 */
package com.melvario.yomemory.common.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.simple.eventbus.EventBus;
import org.melvario.mvc.Named;
import org.melvario.util.LogUtil;

/**
 * {@link IntentService} pair with {@link FileTaskState}
 *
 * @param <S> file status
 * @param <M> model
 */
public abstract class ModelIntentService<S extends FileStatus, M extends FileTaskState<S>>
        extends IntentService
        implements Named {

    private M model;

    public ModelIntentService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here and unregistering in onDestroy keeps the service on the bus for exactly
        // its lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Process the task in background
     *
     * @param intent intent
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        // A null model skips processing, and no ALL_FINISH event is posted for this intent.
        this.model = createModel(intent);
        if (this.model == null) {
            return;
        }
        // stop is false while doProcess runs and true after it, so code holding the model can tell
        // whether processing is under way.
        model.stop = false;
        try {
            boolean result = doProcess();
            LogUtil.info(getName(), "process result: " + result, null);
        } catch (Exception e) {
            LogUtil.info(getName(), "process result: false", null);
        } finally {
            finishProcessing();
        }
        model.stop = true;
    }

    private void finishProcessing() {
        if (model != null) {
            // Clearing the current status before ALL_FINISH means listeners receive the finish
            // event with no file marked as in progress.
            model.setCurrentStatus(null);
        }
        postAllFinished();
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    private void postAllFinished() {
        if (model == null) {
            return;
        }
        EventBus.getDefault().post(new ProgressEvent(ProgressEvent.EventType.ALL_FINISH, model, null), getName());
    }

    @NonNull
    protected M getModel() {
        // Valid only after createModel returned non-null for the current intent, that is, from
        // doProcess and the callbacks it triggers.
        if (model == null) {
            throw new IllegalStateException("service model not created");
        }
        return model;
    }

    protected void postFileBegin() {
        EventBus.getDefault().post(new ProgressEvent(ProgressEvent.EventType.FILE_BEGIN, model, null), getName());
    }

    protected void postProcess() {
        EventBus.getDefault().post(new ProgressEvent(ProgressEvent.EventType.PROCESS, model, null), getName());
    }

    protected void onFileSuccess() {
        // Calls setProcess on the model itself, while onFileFailed marks only the current
        // FileStatus as FAILED.
        model.setProcess(FileTaskState.ProcessState.SUCCESS);
        EventBus.getDefault().post(
                new ProgressEvent(ProgressEvent.EventType.FILE_SUCCESS, model, null), getName());
    }

    protected void onFileFailed(Throwable e) {
        // With no current status nothing is logged, but FILE_FAILED is still posted with the
        // throwable attached.
        FileStatus fileStatus = model.getCurrentStatus();
        if (fileStatus != null) {
            LogUtil.error(getName(), "file failed: " + fileStatus.file.getAbsolutePath(), e);
            fileStatus.process = FileTaskState.ProcessState.FAILED;
        }
        EventBus.getDefault().post(new ProgressEvent(ProgressEvent.EventType.FILE_FAILED, model, e), getName());
    }

    //********************************************************************************************//
    //  Abstract Method
    //********************************************************************************************//

    @Nullable
    protected abstract M createModel(Intent intent);

    /**
     * Does the whole job on the worker thread; its return value is only logged.
     */
    protected abstract boolean doProcess();

}
