package com.lorsavo.model.event;

/**
 * Labels found by the classifier, used to narrow the scale's goods list.
 */
public class SearchGoodsEvent {
    private final String key;

    public SearchGoodsEvent(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
