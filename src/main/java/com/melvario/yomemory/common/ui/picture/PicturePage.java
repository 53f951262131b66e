/*
 * Controller for a full-screen picture page. It builds a PictureRequest from the page URI, loads
 * the bitmap in loadData and records the outcome as the model's status. The loaded bitmap goes
 * into the shared cache, and PictureView reads it from there instead of receiving it.
 */
package com.melvario.yomemory.common.ui.picture;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.YomController;

import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;

public class PicturePage extends YomController {
    @Override
    @NonNull
    public StatefulModel createModel(Uri uri) {
        return createRequest(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return createView();
    }

    @Override
    protected void loadData() {
        PictureRequest request = (PictureRequest) getModel();
        // A null result covers an empty URL, an I/O failure or an image that fails to decode.
        if (new PictureLoader().loadRequest(request) == null) {
            request.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
            notifyChange("loadData().loadBitmap");
            return;
        }
        request.setStatus(Model.LoadState.NORMAL);
        notifyChange("loadData");
    }

    @NonNull
    public PictureRequest createRequest(Uri uri) {
        return new PictureRequest(uri);
    }

    public PictureView createView() {
        return new PictureView(this);
    }

    @NonNull
    @Override
    public String getPageName() {
        return "Picture";
    }
}
