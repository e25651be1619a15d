// Plain stand-in for TensorFlow Lite (org.tensorflow.lite.support.label): a label.
package org.tensorflow.lite.support.label;

public class Category {
    private final String label;

    public Category(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
