package com.melvario.yomemory.common.service;

/**
 * One request handed to a {@link ModelIntentService}: its id is the path of the file or directory
 * that the service works on.
 *
 * @param <T> the kind of value the request is about.
 */
public class ServiceRequest<T> extends FileTaskState<FileStatus> {

    protected ServiceRequest(String id) {
        super(id);
    }

    public String getId() {
        return getPath();
    }
}
