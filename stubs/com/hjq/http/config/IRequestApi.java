// Working replacement for EasyHttp (com.hjq.http): a request object naming its endpoint path.
package com.hjq.http.config;

public interface IRequestApi {
    String getApi();
}
