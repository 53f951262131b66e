package org.melvario.cache;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Intents that hand a file or directory of the device's storage to another app.
 */
public final class FileIntents {

    private FileIntents() {
    }

    /**
     * Opens the path in a file manager (a directory) or in a viewer of its type (a file); a type
     * that the extension does not tell is left to the chooser as any type.
     */
    @NonNull
    public static Intent viewFile(@NonNull String path) {
        final File file = new File(path);
        String type = null;
        if (file.isDirectory()) {
            type = "resource/folder";
        } else {
            final String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            if (extension != null) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
        return Intent.createChooser(intent, file.getName());
    }
}
