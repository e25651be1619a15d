// Working replacement for EasyHttp (com.hjq.http): body encodings for request objects.
package com.hjq.http.model;

public enum BodyType {
    FORM
}
