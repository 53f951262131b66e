/*
 * Mutable holder for one nullable FragmentFactory request; it starts as null, and setRequest
 * replaces any earlier request without checks.
 */
package com.melvario.yomemory.common.book.ui;

import android.support.annotation.Nullable;

import com.melvario.yomemory.common.app.FragmentFactory;

public class FragmentRequestHolder {
    @Nullable
    private FragmentFactory.FragmentRequest request;

    @Nullable
    public FragmentFactory.FragmentRequest getRequest() {
        return request;
    }

    public void setRequest(@Nullable FragmentFactory.FragmentRequest request) {
        this.request = request;
    }
}
