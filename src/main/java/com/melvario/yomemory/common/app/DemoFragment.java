/*
 * Demo screen with an image preview and two buttons: one starts the camera capture intent, the
 * other opens the app's photo_pick link. A camera result is wrapped in a BitmapHolder and posted
 * on the event bus. This fragment stays registered from onCreate until onDestroy and receives that
 * event on the main thread. It then writes the bitmap as a JPEG to external storage and shows it
 * in the preview. A picker result only shows its "path" extra as a toast.
 */
package com.melvario.yomemory.common.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.ui.picture.BitmapHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.net.UrlBuilder;
import org.melvario.ui.UiUtil;

public class DemoFragment extends Fragment {

    private ImageView previewImage;
    private Button captureButton;
    private Button selectButton;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped before the request code is checked.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        if (2 == requestCode) {
            if (null == data || null == data.getExtras()) {
                return;
            }
            // Without an output target, the camera intent returns its image as a Bitmap under the
            // "data" extra.
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            BitmapHolder holder = new BitmapHolder(bitmap);
            EventBus.getDefault().post(holder);
        } else if (1 == requestCode) {
            String path = data.getStringExtra("path");
            UiUtil.showToast(path);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    /**
     * Runs on the main thread because it ends by updating the preview view.
     */
    @Subscriber(mode = ThreadMode.MAIN)
    public void onCameraCaptured(BitmapHolder holder) {
        if (null == holder) {
            return;
        }
        //noinspection ConstantConditions
        Bitmap bitmap = holder.bitmap;
        if (null == bitmap) {
            return;
        }
        // Compresses at quality 100 into memory first, then writes the bytes to a new file in the
        // external storage root, named after the current time in milliseconds.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        File file = new File(Environment.getExternalStorageDirectory(),
                System.currentTimeMillis() + ".jpg");
        FileOutputStream fos = null;
        try {
            // createNewFile returns false when the name already exists. That case becomes an
            // IOException, so the catch prints it and the preview is left unchanged.
            if (file.createNewFile()) {
                fos = new FileOutputStream(file);
                fos.write(bos.toByteArray());
            } else {
                throw new IOException("create file failed: " + file.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignore) {
                }
            }
        }
        previewImage.setImageBitmap(bitmap);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.track_fragment, container, false);
        previewImage = (ImageView) view.findViewById(R.id.track_image);
        captureButton = (Button) view.findViewById(R.id.track_capture_button);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Request code 2 routes the camera result to the BitmapHolder branch of
                // onActivityResult.
                startActivityForResult(intent, 2);
            }
        });
        selectButton = (Button) view.findViewById(R.id.track_select_button);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = new UrlBuilder("yomemory", "ui")
                        .setPath("photo_pick")
                        .addParam("mode", 0)
                        .addParam("path", null)
                        .toUri();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivityForResult(intent, 1);
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
