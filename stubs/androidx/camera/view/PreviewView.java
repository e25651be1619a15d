// Plain stand-in for the CameraX preview (androidx.camera.view): no camera here; what the camera sees is an image file.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class PreviewView extends View {
    private static volatile File frameSource;

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The image file the camera sees; null means there is no camera. */
    public static void setFrameSource(File imageFile) {
        frameSource = imageFile;
    }

    /** The current frame, or null when there is none. */
    public Bitmap getBitmap() {
        File file = frameSource;
        return file == null ? null : BitmapFactory.decodeFile(file.getPath());
    }
}
