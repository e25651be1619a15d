// Plain stand-in for TensorFlow Lite (org.tensorflow.lite.task.vision.classifier): the categories of one classifier head.
package org.tensorflow.lite.task.vision.classifier;

import org.tensorflow.lite.support.label.Category;

import java.util.List;

public class Classifications {
    private final List<Category> categories;

    public Classifications(List<Category> categories) {
        this.categories = categories;
    }

    /** Best first. */
    public List<Category> getCategories() {
        return categories;
    }
}
