package com.lorsavo.mts;

import com.lorsavo.bluetooth.SuperAutoHumenInterface;
import com.lorsavo.dialog.GiveChangeDialog;
import com.king.zxing.util.LogUtils;

/**
 * Runs once a cash amount is confirmed. price is the cash handed over, and it is compared against
 * the total owed.
 */
class CashierPriceCallback implements SuperAutoHumenInterface {
    final CashierActivity cashierActivity;
    final float price;

    CashierPriceCallback(CashierActivity cashierActivity, float price) {
        this.cashierActivity = cashierActivity;
        this.price = price;
    }

    @Override
    public void operateSuccess(Integer code, String msg) {
        // Zero skips the change check and goes straight to cash payment.
        if (0f == price) {
            cashierActivity.cashPayment();
        } else {
            // Compared in whole cents with the total the screen shows as owed (after the coupon).
            long change = Math.round(price * 100d) - Math.round(cashierActivity.owedPrice * 100);
            if (change >= 0) {
                LogUtils.d("找零：" + change / 100d);
                // Change is counted in cents: price 50 on 38.50 owed gives 11.50, shown as
                // two decimals.
                double givePrice = change / 100d;
                GiveChangeDialog giveChangeDialog = new GiveChangeDialog(cashierActivity)
                        .setNumber(cashierActivity.decimalTwoFormat.format(givePrice))
                        .setOnItemClickListener(number -> {
                            cashierActivity.starAutoTTS("找零" + cashierActivity.decimalTwoFormat.format(givePrice) + "元", "giveChange01");
                            // Payment happens only after the change dialog is confirmed, right
                            // after the change is announced.
                            cashierActivity.cashPayment();
                        });
                giveChangeDialog.show();
            } else {
                // Cash below the total is not paid. It is kept in cashReceived and the goods view is
                // refreshed.
                cashierActivity.cashReceived = price;
                cashierActivity.setGoodsNumber();
            }
        }
    }

    @Override
    public void operateError(Integer code, String msg) {

    }
}
