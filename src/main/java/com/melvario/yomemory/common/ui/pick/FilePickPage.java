/*
 * File-picking page built on AbstractPickPage. loadData starts from the last directory saved in
 * the UI option or else from the external storage root. openDir records the new directory, saves
 * the UI option and lists it on a new thread. listFiles returns the cached list when the directory
 * is already current; otherwise it stores the children on FilePickModel, sets NORMAL and notifies.
 * The toolbar's close icon goes through the same back handling as the back key.
 */
package com.melvario.yomemory.common.ui.pick;

import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.melvario.yomemory.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.ui.UiUtil;
import org.melvario.util.ObjectUtils;

public class FilePickPage extends AbstractPickPage {
    @NonNull
    @Override
    public StatefulModel createModel(Uri uri) {
        return newModel(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return createPresenter();
    }

    @NonNull
    public FilePickModel newModel(Uri uri) {
        return new FilePickModel(uri);
    }

    public FilePickView createPresenter() {
        return new FilePickView(this);
    }

    @Override
    protected boolean handleBackPress() {
        File current = ((FilePickModel) getModel()).getCurrentDir();
        // A string containment test: with SD_DIR "/storage/emulated/0", the current path
        // "/storage/emulated/0/Music" is not contained, so back moves to the parent. At
        // "/storage/emulated/0" the exit logic runs instead.
        if (!FilePickModel.SD_DIR.getAbsolutePath().contains(current.getAbsolutePath())) {
            File parent = current.getParentFile();
            if (parent != null) {
                openDir(parent);
                return true;
            }
            // With no parent directory, back is not consumed.
            return false;
        }
        // Shows the exit dialog when the selection changed, without the base class's empty-title
        // check.
        if (((FilePickModel) getModel()).isLoadable()) {
            UiUtil.showYesNoCancelDialog(this, getExitTitle(), getExitMessage(),
                    getRequestCode(exitConfirmAction));
            return true;
        }
        return super.handleBackPress();
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        // Keeps the base title and done menu, then adds a close icon.
        super.onCreateToolbarMenu(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        return true;
    }

    @Override
    protected void loadData() {
        String path = ((FilePickModel) getModel()).getUiOption().lastDir;
        if (ObjectUtils.isEmpty(path)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        // If even the storage root path is empty, the storage directory object is listed directly.
        listFiles(ObjectUtils.isEmpty(path) ?
                Environment.getExternalStorageDirectory() : new File(path));
    }

    /**
     * The directory is saved to the UI option before listing, so the next loadData reopens it.
     */
    void openDir(final @NonNull File dir) {
        ((FilePickModel) getModel()).getUiOption().lastDir = dir.getAbsolutePath();
        saveUiOption();

        (new Thread(new Runnable() {
            @Override
            public void run() {
                // listFiles runs on this new thread, so its model update and notifyChange happen
                // off the calling thread.
                listFiles(dir);
            }
        })).start();
    }

    @NonNull
    List<File> listFiles(@NonNull File dir) {
        final List<File> files = new ArrayList<>(10);
        final FilePickModel model = (FilePickModel) getModel();
        final File current = model.getCurrentDir();
        // Relisting the current directory returns the cached list without changing status or
        // notifying.
        if (current != null && current.equals(dir)) {
            return model.getFiles();
        }

        // File.listFiles returns null when the path is not a readable directory, and an empty list
        // is stored in that case.
        File[] files_ = dir.listFiles();
        if (files_ != null) {
            Collections.addAll(files, files_);
        }
        model.setFiles(dir, files);
        model.setStatus(Model.LoadState.NORMAL);
        notifyChange("loadDir");
        return files;
    }

    @Override
    protected String getExitTitle() {
        return getString(R.string.ui_File_ExitTip_title);
    }

    @Override
    protected String getExitMessage() {
        return getString(R.string.ui_File_ExitTip_desc);
    }

    @NonNull
    @Override
    public final String getPageName() {
        return "FilePick";
    }
}
