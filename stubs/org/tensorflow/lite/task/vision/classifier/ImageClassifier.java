// Plain stand-in for TensorFlow Lite (org.tensorflow.lite.task.vision.classifier): native inference cannot run here, so the
// "model" file is read as a text file of labels, one a line, and every image gets those labels in file order with descending scores.
package org.tensorflow.lite.task.vision.classifier;

import android.content.Context;
import android.graphics.Bitmap;

import org.tensorflow.lite.support.label.Category;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageClassifier {
    private final List<String> labels;
    private final ImageClassifierOptions options;
    private boolean closed;

    private ImageClassifier(List<String> labels, ImageClassifierOptions options) {
        this.labels = labels;
        this.options = options;
    }

    public static ImageClassifier createFromFileAndOptions(Context context, String modelPath, ImageClassifierOptions options)
            throws IOException {
        List<String> labels = new ArrayList<>();
        // Reads modelPath as a file path, while the library's method loads it from the app's
        // assets as a model.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(modelPath), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    labels.add(line.trim());
                }
            }
        }
        return new ImageClassifier(labels, options);
    }

    /** Scores fall from 1 in label order; those under the threshold and past maxResults are left out. */
    public List<Classifications> classify(Bitmap image) {
        if (closed) {
            throw new IllegalStateException("Classifier closed");
        }
        List<Category> categories = new ArrayList<>();
        for (int i = 0; i < labels.size() && categories.size() < options.maxResults; i++) {
            // With 4 labels the scores are 1, 0.75, 0.5 and 0.25, so a threshold of 0.6 keeps two.
            // Unlike the library, the Category gets no score.
            float score = (float) (labels.size() - i) / labels.size();
            if (score >= options.scoreThreshold) {
                categories.add(new Category(labels.get(i)));
            }
        }
        return Collections.singletonList(new Classifications(categories));
    }

    public void close() {
        closed = true;
    }

    public static class ImageClassifierOptions {
        final int maxResults;
        final float scoreThreshold;

        private ImageClassifierOptions(Builder builder) {
            maxResults = builder.maxResults;
            scoreThreshold = builder.scoreThreshold;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private int maxResults = Integer.MAX_VALUE;
            private float scoreThreshold;

            public Builder setMaxResults(int maxResults) {
                this.maxResults = maxResults;
                return this;
            }

            public Builder setScoreThreshold(float scoreThreshold) {
                this.scoreThreshold = scoreThreshold;
                return this;
            }

            public ImageClassifierOptions build() {
                return new ImageClassifierOptions(this);
            }
        }
    }
}
