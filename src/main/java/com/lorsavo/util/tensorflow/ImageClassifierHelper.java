/*
 * Loads a TensorFlow Lite classifier from the shop's model file and runs it on bitmaps turned
 * upright first, reporting the categories and the elapsed milliseconds to the listener. create
 * tries setup at once; a missing or unreadable file goes to onError and leaves the classifier
 * null, so each classify tries setup again. clearImageClassifier closes the classifier, and the
 * next classify loads it afresh.
 */
package com.lorsavo.util.tensorflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;

import com.lorsavo.applcation.BKBApplication;

import org.tensorflow.lite.task.vision.classifier.Classifications;
import org.tensorflow.lite.task.vision.classifier.ImageClassifier;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Recognises goods in a photo with the shop's model, the file downloaded to
 * cacheDir/clt/&lt;shopId&gt;clt.tflite. Results go to the listener on the calling thread.
 */
public class ImageClassifierHelper {
    /**
     * Up to three categories are kept per classification.
     */
    private static final int MAX_RESULTS = 3;
    /**
     * Categories scoring below 0.5 are dropped.
     */
    private static final float THRESHOLD = 0.5f;

    private final Context context;
    private final ClassifierListener listener;
    private ImageClassifier imageClassifier;

    public interface ClassifierListener {
        void onError(String error);

        void onResults(List<Classifications> results, long inferenceTime);
    }

    private ImageClassifierHelper(Context context, ClassifierListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static ImageClassifierHelper create(Context context, ClassifierListener listener) {
        ImageClassifierHelper helper = new ImageClassifierHelper(context, listener);
        helper.setupImageClassifier();
        return helper;
    }

    private void setupImageClassifier() {
        // The shop id is read at each setup, so a reload after clearImageClassifier picks up the
        // current shop's file.
        File model = new File(context.getCacheDir(), "clt/" + BKBApplication.getShopId() + "clt.tflite");
        if (!model.isFile()) {
            listener.onError("模型文件不存在: " + model.getPath());
            return;
        }
        ImageClassifier.ImageClassifierOptions options = ImageClassifier.ImageClassifierOptions.builder()
                .setMaxResults(MAX_RESULTS).setScoreThreshold(THRESHOLD).build();
        try {
            // On failure imageClassifier stays null and classify retries later.
            imageClassifier = ImageClassifier.createFromFileAndOptions(context, model.getAbsolutePath(), options);
        } catch (IOException | RuntimeException e) {
            listener.onError("模型加载失败: " + e.getMessage());
        }
    }

    /** rotation: degrees clockwise that turn the image upright. */
    public void classify(Bitmap image, int rotation) {
        // If setup fails again it has already called onError; classify then returns without
        // onResults.
        if (imageClassifier == null) {
            setupImageClassifier();
            if (imageClassifier == null) {
                return;
            }
        }
        // The reported time covers rotation as well as inference.
        long start = SystemClock.uptimeMillis();
        Bitmap upright = image;
        // Multiples of 360, such as 0 or 360, skip the copy; 90 gives a rotated copy with width
        // and height swapped, and -90 (since -90 % 360 is -90) turns it the other way.
        if (rotation % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // true filters the rotated pixels.
            upright = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        }
        List<Classifications> results = imageClassifier.classify(upright);
        listener.onResults(results, SystemClock.uptimeMillis() - start);
    }

    public void clearImageClassifier() {
        if (imageClassifier != null) {
            imageClassifier.close();
            imageClassifier = null;
        }
    }
}
