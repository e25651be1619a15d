package com.lorsavo.model;

import java.io.Serializable;

/**
 * A reply read only for its message.
 */
public class ResponseEntity implements Serializable {
    private String errmsg;

    public String getErrmsg() {
        return errmsg;
    }
}
