// Working replacement for EasyHttp (com.hjq.http): a JSON request body.
package com.hjq.http.body;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public class JsonBody extends RequestBody {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final byte[] bytes;

    public JsonBody(String json) {
        bytes = json.getBytes(StandardCharsets.UTF_8);
    }

    public JsonBody(Map<?, ?> map) {
        this(new Gson().toJson(map));
    }

    @Override
    public MediaType contentType() {
        return JSON;
    }

    @Override
    public long contentLength() {
        return bytes.length;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        sink.write(bytes);
    }
}
