// Working replacement for EasyHttp (com.hjq.http): a POST request.
package com.hjq.http.request;

import androidx.lifecycle.LifecycleOwner;

import com.hjq.http.config.IRequestType;
import com.hjq.http.model.BodyType;

import java.io.File;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class PostRequest extends BaseRequest<PostRequest> {
    private RequestBody body;

    public PostRequest(LifecycleOwner owner) {
        super(owner);
    }

    public PostRequest body(RequestBody body) {
        this.body = body;
        return this;
    }

    /** Without a body, a FORM request object is sent as a multipart form (File fields as file parts). */
    @Override
    void build(Request.Builder builder, HttpUrl url) {
        RequestBody b = body;
        if (b == null && requestApi instanceof IRequestType && ((IRequestType) requestApi).getBodyType() == BodyType.FORM) {
            MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
            fields(requestApi, (name, value) -> {
                if (value instanceof File) {
                    File file = (File) value;
                    form.addFormDataPart(name, file.getName(),
                            RequestBody.create(MediaType.get("application/octet-stream"), file));
                } else {
                    form.addFormDataPart(name, String.valueOf(value));
                }
            });
            b = form.build();
        }
        builder.url(url).post(b != null ? b : RequestBody.create(null, new byte[0]));
    }
}
