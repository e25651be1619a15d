// Working replacement for EasyHttp (com.hjq.http): how a request object's fields are sent.
package com.hjq.http.config;

import com.hjq.http.model.BodyType;

public interface IRequestType {
    BodyType getBodyType();
}
