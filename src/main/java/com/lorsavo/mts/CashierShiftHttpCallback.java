/*
 * Handles the shift handover reply. A null reply or an empty list of the day's sales stops the
 * handover with a toast. Otherwise the sales figures are printed on the activity's USB printer on
 * a new thread, together with the shop name and nickname.
 */
package com.lorsavo.mts;

import com.hjq.http.listener.HttpCallback;
import com.hjq.http.listener.OnHttpListener;
import com.lorsavo.applcation.BKBApplication;
import com.lorsavo.http.BaseResponse;
import com.lorsavo.model.CurGenDataV1;
import com.lorsavo.model.FinishEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

class CashierShiftHttpCallback extends HttpCallback<BaseResponse<List<CurGenDataV1>>> {
    final CashierActivity cashierActivity;

    CashierShiftHttpCallback(CashierActivity cashierActivity, OnHttpListener listener) {
        super(listener);
        this.cashierActivity = cashierActivity;
    }

    @Override
    public void onSucceed(BaseResponse<List<CurGenDataV1>> result) {
        super.onSucceed(result);
        if (result == null || result.getData().isEmpty()) {
            BKBApplication.showToast("当天无销售金额,无法交班");
        } else {
            // Printing runs off the calling thread. isSuccess stays false when usbPrinter is null,
            // so a missing printer takes the spoken error path. Only a successful print posts
            // FinishEvent.
            new Thread(() -> {
                boolean isSuccess = false;
                if (cashierActivity.usbPrinter != null) {
                    isSuccess = cashierActivity.usbPrinter.printCurGenData(result.getData(), BKBApplication.getShopName(), BKBApplication.get("nickName"));
                }
                if (isSuccess) {
                    BKBApplication.showToast("交班成功");
                    EventBus.getDefault().post(new FinishEvent());
                } else {
                    cashierActivity.starAutoTTS("交班失败，请确认打印机是否连接", "shError");
                }
            }).start();
        }
    }
}
