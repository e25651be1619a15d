/*
 * Handles the reply to a price request. After the base callback runs, it toasts the server's
 * errmsg behind a price label. Failures end in an empty onFail, with no super call.
 */
package com.lorsavo.mts;

import com.hjq.http.listener.HttpCallback;
import com.hjq.http.listener.OnHttpListener;
import com.lorsavo.applcation.BKBApplication;
import com.lorsavo.model.ResponseEntity;

class CashierPriceHttpCallback extends HttpCallback<ResponseEntity> {
    final CashierActivity cashierActivity;

    CashierPriceHttpCallback(CashierActivity cashierActivity, OnHttpListener listener) {
        super(listener);
        this.cashierActivity = cashierActivity;
    }

    @Override
    public void onSucceed(ResponseEntity result) {
        super.onSucceed(result);
        BKBApplication.showToast("价格" + result.getErrmsg());
    }

    @Override
    public void onFail(Exception e) {
    }
}
