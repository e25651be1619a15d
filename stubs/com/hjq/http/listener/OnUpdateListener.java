// Working replacement for EasyHttp (com.hjq.http): a listener that also hears upload progress.
package com.hjq.http.listener;

public interface OnUpdateListener<T> extends OnHttpListener<T> {
    void onProgress(int progress);
}
