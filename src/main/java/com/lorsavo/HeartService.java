/*
 * Runs as a started Android service that polls the server's version endpoint on a repeating timer
 * and announces an available update over EventBus. Each onStartCommand disposes any running timer
 * before initTimer creates a new one, so disposable holds at most one polling subscription;
 * onDestroy disposes it. On each tick an EasyHttp GET is issued, passing the service itself to the
 * HttpCallback. A successful response whose errno exceeds the installed version code posts a
 * CheckUpdateEvent carrying the response data and errmsg.
 */
package com.lorsavo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.hjq.http.EasyHttp;
import com.hjq.http.lifecycle.ApplicationLifecycle;
import com.hjq.http.listener.HttpCallback;
import com.hjq.http.listener.OnHttpListener;
import com.lorsavo.http.BaseResponse;
import com.lorsavo.http.ServerApi;
import com.lorsavo.model.event.CheckUpdateEvent;
import com.lorsavo.util.AppUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.TimeUnit;

/**
 * 默认情况下，服务是在Android的主线程中执行的，而不是在单独的进程或线程中执行。因此，如果服务中的代码执行时间较长，它可能会影响应用程序的响应能力，甚至导致应用程序出现无响应的情况。
 */
public class HeartService extends Service implements OnHttpListener<Object> {
    static String TAG = "HeartService";
    public static final String INTENT_CONTEXT = "context";

    /**
     * Holds the active polling subscription; null when no timer is running.
     */
    private Disposable disposable;

    /**
     * 不支持绑定，返回 null
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.d(TAG, "=====启动心跳服务: " + this);
        // Disposing first keeps repeated start requests from stacking parallel timers that would
        // each poll the server.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        initTimer();
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again and restarts polling.
        return START_STICKY;
    }

    private void initTimer() {
        LogUtils.d(TAG, "=====disposable" + disposable);
        //每 30 秒发射一个新的数字，从 5 秒开始计时
        disposable = Observable.interval(5, 30, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> EasyHttp.get(ApplicationLifecycle.getInstance())
                        .api(ServerApi.INDEX_VERSION)
                        .request(new HttpCallback<BaseResponse<String>>(this) {
                            @Override
                            public void onSucceed(BaseResponse<String> result) {
                                super.onSucceed(result);
                                try {
                                    int versionCode = AppUtil.getVersionCode(HeartService.this);
                                    // The server's latest version code arrives in errno; for
                                    // example errno 12 against installed 11 posts the event, while
                                    // 11 or less posts nothing.
                                    int serverVCode = result.getErrno();
                                    if (serverVCode > versionCode) {
                                        Log.i(TAG, "=======版本号：" + serverVCode + ">" + versionCode);
                                        EventBus.getDefault().post(new CheckUpdateEvent(result.getData(), result.getErrmsg()));
                                    }
                                } catch (Exception e) {
                                    // Any exception here, including failure to read the installed
                                    // version code, becomes a short toast instead of escaping the
                                    // callback.
                                    ToastUtils.showShort("更新接口获取失败: " + e.getMessage());
                                    e.printStackTrace();
                                }
                            }

                            // A failed request is ignored here; the next tick issues a fresh one.
                            @Override
                            public void onFail(Exception e) {
                            }
                        })
                );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the interval so no further requests fire after the service is gone.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        LogUtils.d(TAG, "=====服务停止");
    }

    /**
     * Implements OnHttpListener so the service can be handed to each HttpCallback; success is
     * ignored here and failure only logs the message.
     */
    @Override
    public void onSucceed(Object result) {
    }

    @Override
    public void onFail(Exception e) {
        LogUtils.d(TAG, "=====请求失败: " + e.getMessage());
    }
}
