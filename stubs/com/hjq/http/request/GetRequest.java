// Working replacement for EasyHttp (com.hjq.http): a GET request.
package com.hjq.http.request;

import androidx.lifecycle.LifecycleOwner;

import okhttp3.HttpUrl;
import okhttp3.Request;

public final class GetRequest extends BaseRequest<GetRequest> {
    public GetRequest(LifecycleOwner owner) {
        super(owner);
    }

    @Override
    void build(Request.Builder builder, HttpUrl url) {
        builder.url(url).get();
    }
}
