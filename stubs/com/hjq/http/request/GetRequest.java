// Working replacement for EasyHttp (com.hjq.http): a GET request.
package com.hjq.http.request;

import androidx.lifecycle.LifecycleOwner;

import okhttp3.HttpUrl;
import okhttp3.Request;

public final class GetRequest extends BaseRequest<GetRequest> {
    public GetRequest(LifecycleOwner owner) {
        super(owner);
    }

    /** A request object's fields become query parameters. */
    @Override
    void build(Request.Builder builder, HttpUrl url) {
        HttpUrl.Builder query = url.newBuilder();
        if (requestApi != null) {
            fields(requestApi, (name, value) -> query.addQueryParameter(name, String.valueOf(value)));
        }
        builder.url(query.build()).get();
    }
}
