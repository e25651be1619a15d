package com.lorsavo.mts;

import com.lorsavo.bluetooth.SuperAutoHumenInterface;
import com.lorsavo.dialog.GiveChangeDialog;
import com.king.zxing.util.LogUtils;

/**
 * Runs once a cash amount is confirmed. price is the cash handed over, and it is compared against
 * the member or regular total.
 */
class CashierPriceCallback implements SuperAutoHumenInterface {
    final CashierActivity cashierActivity;
    final float price;

    CashierPriceCallback(CashierActivity cashierActivity, float price) {
        this.cashierActivity = cashierActivity;
        this.price = price;
    }

    @Override
    public void operateSuccess(Integer integer, String s) {
        // Zero skips the change check and goes straight to cash payment.
        if (0f == price) {
            cashierActivity.cashPayment();
        } else {
            // Members are checked against vipPrice, everyone else against allPrice.
            if (cashierActivity.isVip) {
                //会员
                if (price >= cashierActivity.vipPrice) {
                    LogUtils.d("找零：" + ((double) price - cashierActivity.vipPrice));
                    // Change is computed in double: price 50 and vipPrice 38.5 give 11.5, shown as
                    // two decimals.
                    double givePrice = (double) price - cashierActivity.vipPrice;
                    GiveChangeDialog giveChangeDialog = new GiveChangeDialog(cashierActivity)
                            .setNumber(cashierActivity.decimalTwoFormat.format(givePrice))
                            .setOnItemClickListener(aDouble -> {
                                cashierActivity.starAutoTTS("找零" + cashierActivity.decimalTwoFormat.format(givePrice) + "元", "giveChange01");
                                // Payment happens only after the change dialog is confirmed, right
                                // after the change is announced.
                                cashierActivity.cashPayment();
                            });
                    giveChangeDialog.show();
                } else {
                    // Cash below the total is not paid. It is kept in CASH and the goods view is
                    // refreshed.
                    cashierActivity.CASH = price;
                    cashierActivity.setGoodsNumber();
                }
            } else {
                if (price >= cashierActivity.allPrice) {
                    LogUtils.d("找零：" + ((double) price - cashierActivity.allPrice));
                    double givePrice = (double) price - cashierActivity.allPrice;
                    GiveChangeDialog giveChangeDialog = new GiveChangeDialog(cashierActivity)
                            .setNumber(cashierActivity.decimalTwoFormat.format(givePrice))
                            .setOnItemClickListener(aDouble -> {
                                cashierActivity.starAutoTTS("找零" + cashierActivity.decimalTwoFormat.format(givePrice) + "元", "giveChange01");
                                cashierActivity.cashPayment();
                            });
                    giveChangeDialog.show();
                } else {
                    cashierActivity.CASH = price;
                    cashierActivity.setGoodsNumber();
                }
            }
        }
    }

    @Override
    public void operateError(Integer integer, String s) {

    }
}
