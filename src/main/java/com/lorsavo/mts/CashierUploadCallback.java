/*
 * Reports an upload's progress, success and failure to the debug log only. None of the three
 * methods acts on the stored activity, and a failure is logged by its message alone.
 */
package com.lorsavo.mts;

import com.hjq.http.listener.OnUpdateListener;
import com.king.zxing.util.LogUtils;

class CashierUploadCallback implements OnUpdateListener<Void> {
    final CashierActivity cashierActivity;

    CashierUploadCallback(CashierActivity cashierActivity) {
        this.cashierActivity = cashierActivity;
    }

    @Override
    public void onSucceed(Void result) {
        LogUtils.d("=======上传成功:" + result);
    }

    @Override
    public void onFail(Exception e) {
        LogUtils.d("=======上传失败:" + e.getMessage());
    }

    @Override
    public void onProgress(int progress) {
        LogUtils.d("=======上传过程:" + progress);
    }
}
