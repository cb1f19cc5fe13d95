/*
 * Opens the camera once the preview surface exists, hands every preview frame to a QR reader, and
 * finishes with the decoded text as soon as one frame holds a readable code. The camera is held
 * from surfaceCreated until onPause, which detaches the frame callback and releases it. If the
 * camera cannot be opened, the page ends at once with no result.
 */
package com.by.yuquan.app.base.zxing.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.by.yuquan.app.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 扫码: shows the camera's preview and decodes a QR code from its frames; finishes with RESULT_OK
 * and the code's text under "codedContent".
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final QRCodeReader reader = new QRCodeReader();
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering on the preview's holder defers opening the camera to surfaceCreated, since
        // the preview needs a surface to draw on.
        setContentView(R.layout.activity_capture);
        ((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Any failure here, such as no camera or a camera already in use, ends the page
            // without setting a result.
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The size is read for each frame. The reader uses only the first width*height bytes of
        // data, the luminance plane of the preview format: 40000 bytes of a 200x200 frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            // A frame without a readable code throws ReaderException; only a successful decode
            // sets the result and finishes.
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
            setResult(RESULT_OK, new Intent().putExtra("codedContent", text));
            finish();
        } catch (ReaderException e) {
            // No QR code in this frame: wait for the next.
        }
    }

    @Override
    protected void onPause() {
        // Clearing the callback before release keeps frames from reaching a released camera, and
        // nulling the field makes a repeated pause a no-op.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }
}
