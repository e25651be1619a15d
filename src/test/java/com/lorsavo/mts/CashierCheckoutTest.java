/*
 * Runs the till's checkout paths against a local ShopServer with a shadowed USB printer link: cash
 * with change, pay codes, clearing and reloading the previous sale, hung orders, online-order
 * codes and shift handover. The tests sign in through open, add goods by scanning until the cart
 * grows, type on number pads whose OK key pad presses itself, and read printed text, spoken text
 * and the cart total. ShopServer.paymentProvider decides whether a pay code counts as paid.
 * tearDown resets it, closes the shown dialogs and unregisters the cashier from EventBus, because
 * these outlive one test.
 */
package com.lorsavo.mts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.chanlaituan.mall.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorsavo.Till;
import com.lorsavo.adapter.CashierVAdapter;
import com.lorsavo.dialog.GiveChangeDialog;
import com.lorsavo.dialog.PendingOrderDialog;
import com.lorsavo.dialog.TipsDialog;
import com.lorsavo.util.UsbPrinter;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;


import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13 cash checkout, J14 pay code, J15 clear / previous sale, J16 hung orders, J17 online-order codes, J22 shift. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Till.UsbPrinterLink.class)
public class CashierCheckoutTest {
    /**
     * Water costs 2.00, or 1.80 at the member price. The milk here is the 250 ml box, at 3.00 in
     * the cart and 2.80 for the member.
     */
    private static final String WATER = "6901234567892";
    private static final String MILK = "6940000000018";
    private static final String PAY_CODE = "134567890123456789";
    private ShopServer server;
    private CashierActivity cashier;

    @Before
    public void setUp() throws Exception {
        server = ShopServer.start("127.0.0.1", 0);
        // The printer singletons outlive a test: start each one with no printer known.
        UsbPrinter.getInstance().close();
        Till.detachUsbPrinter();
    }

    @After
    public void tearDown() {
        // paymentProvider is static, so a test that accepts PAY_CODE would otherwise leave later
        // tests paid.
        ShopServer.paymentProvider = code -> false;
        // The till's progress dialog is dismissed again from a 5 s thread: let that find it closed.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            shown.dismiss();
        }
        // The condition holds at once. The call runs after the dismissals, so the pass it makes
        // happens with every dialog already closed.
        Till.waitFor(() -> true);
        // Tests that never signed in leave cashier null. A test that switches cashier unregisters
        // the old one itself.
        if (cashier != null && EventBus.getDefault().isRegistered(cashier)) {
            EventBus.getDefault().unregister(cashier);
        }
        server.stop();
    }

    @Test
    public void cashCheckoutGivesChangeThenPaysPrintsAndClears() {
        Till.attachUsbPrinter(true);
        open();
        add(WATER);
        cashier.findViewById(R.id.btn_pay).performClick();
        // Cash is typed as yuan digits. pad then presses OK, and confirm accepts the amount.
        pad("50");
        confirm();
        Dialog change = Till.latestDialog();
        assertTrue(change instanceof GiveChangeDialog);
        // Change is cash minus the total: 50 − 2.00 = 48.00. The cart stays full until the change
        // dialog is confirmed.
        assertEquals("￥48.00", Till.text(change.getWindow().getDecorView(), R.id.tv_give_change));
        assertEquals(1, cart());
        change.findViewById(R.id.btn_give_change_sure).performClick();
        // The printer output is decoded as GBK. Printing and the cleared cart together mark the
        // completed sale.
        Till.waitFor(() -> Till.UsbPrinterLink.received("GBK").contains("订单金额:    2.0元") && cart() == 0);
        assertTrue(Till.UsbPrinterLink.received("GBK").contains("付款人:  散客") && Till.UsbPrinterLink.received("GBK").contains("矿泉水"));
        assertTrue(spoken().contains("找零48.00元") && spoken().contains("支付成功"));
        assertEquals("0.00", total());
    }

    @Test
    public void cashBelowTheTotalIsKeptAndACouponAsksFirstOnlyBelowItsMinimum() {
        open();
        add(WATER);
        cashier.findViewById(R.id.btn_pay).performClick();
        pad("1");
        confirm();
        assertFalse(Till.latestDialog() instanceof GiveChangeDialog);
        // Cash below the total is kept on the sale: 2.00 owed, 1.0 paid and 1.00 short.
        assertEquals("2.00 (现金:1.0,差:1.00)", total());

        Till.scan(cashier, "COUPON6");
        Till.waitFor(() -> "满50.0减10.0".equals(Till.text(cashier.getWindow().getDecorView(), R.id.tv_coupon)));
        // The loop runs cancel first and then OK on the shortfall question, because the coupon's
        // 50.0 minimum leaves 48.00 short.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            cashier.findViewById(R.id.btn_pay).performClick();
            pad("");  // OK on the shown 0: no change to give
            confirm();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("金额不够,还差48.00元。是否继续结算?", shadowOf(ask).getMessage().toString());
            ask.getButton(button).performClick();
            assertEquals(1, cart()); // cancel keeps the sale; OK submits it
        }
        Till.waitFor(() -> cart() == 0);
        Till.later();
        // Twenty-five waters make exactly 50.00, which meets the coupon minimum, so the total
        // becomes 40.00 and paying asks no question.
        add(WATER); // at exactly the minimum the coupon counts: no question
        quantity(0, "25");
        Till.scan(cashier, "COUPON6");
        Till.waitFor(() -> "40.00 (已满减10.0元)".equals(total()));
        cashier.findViewById(R.id.btn_pay).performClick();
        pad("40");
        confirm();
        Till.latestDialog().findViewById(R.id.btn_give_change_sure).performClick();
        Till.waitFor(() -> cart() == 0);
        // The server's in-memory order store is read by reflection to check what the last sale
        // saved.
        JsonArray orders = ReflectionHelpers.<JsonObject>getField(server, "db").getAsJsonArray("orders");
        JsonObject sale = orders.get(orders.size() - 1).getAsJsonObject();
        // The saved sale has goods 50.0, coupon 10.0 and actual 40.0.
        assertEquals("50.0 10.0 40.0", sale.get("goods_price") + " " + sale.get("coupon_price") + " " + sale.get("actual_price"));
    }

    @Test
    public void cashIsCountedInCentsAgainstTheTotalOwedAfterTheCoupon() {
        open();
        Till.scan(cashier, "COUPON5"); // member 王小明 with 5 off 30
        Till.waitFor(() -> cashier.findViewById(R.id.ll_vip_layout).getVisibility() == View.VISIBLE);
        add(MILK);
        quantity(0, "3");
        // Three member milks make 3 × 2.80 = 8.40, below the 30.0 minimum, so no coupon is taken
        // off yet.
        assertEquals("总金额:8.40,参与优惠金额:8.40", total());
        cashier.findViewById(R.id.btn_pay).performClick();
        // Cash is compared in cents. 8.4 equals the 8.40 total, so the change dialog shows 0.00
        // rather than a shortfall.
        pad("8.4");
        confirm();
        Dialog change = Till.latestDialog();
        assertTrue(change instanceof GiveChangeDialog); // exact cash is no part payment
        assertEquals("￥0.00", Till.text(change.getWindow().getDecorView(), R.id.tv_give_change));
        change.dismiss();

        add("6940000000025"); // 纯牛奶1L, member price 11.50
        quantity(1, "3");
        // Adding three 1 L milks at 11.50 gives 8.40 + 34.50 = 42.90. That passes 30.0, and 5.0
        // off leaves 37.90.
        assertEquals("37.90 (已满减5.0元)", total());
        cashier.findViewById(R.id.btn_pay).performClick();
        pad("50");
        confirm();
        change = Till.latestDialog();
        // Change is worked out against the total after the coupon: 50 − 37.90 = 12.10.
        assertEquals("￥12.10", Till.text(change.getWindow().getDecorView(), R.id.tv_give_change));
        change.findViewById(R.id.btn_give_change_sure).performClick();
        Till.waitFor(() -> cart() == 0);
    }

    @Test
    public void payCodeUnpaidKeepsTheCartAndPaidPrintsClearsAndOpensTheDoor() {
        Till.attachUsbPrinter(true);
        open();
        Till.scan(cashier, PAY_CODE);
        // A pay code with an empty cart is refused at once with a toast.
        assertEquals("请先添加商品", Till.toast());
        cashier.findViewById(R.id.tv_shop_name).performClick(); // self-service mode
        add(WATER);
        // The default provider reports the code unpaid. The cart and the printer stay untouched.
        Till.scan(cashier, PAY_CODE);
        Till.waitFor(() -> spoken().contains("支付失败！顾客尚未付款2.0元"));
        assertEquals(1, cart());
        assertEquals("", Till.UsbPrinterLink.received("GBK"));

        BluetoothDevice door = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("A4:C1:38:00:10:01");
        // From here, only PAY_CODE counts as paid.
        ShopServer.paymentProvider = PAY_CODE::equals;
        Till.scan(cashier, PAY_CODE);
        Till.waitFor(() -> Till.UsbPrinterLink.received("GBK").contains("订单金额:    2.0元") && cart() == 0);
        assertTrue(spoken().contains("支付成功2.0元"));
        // A GATT connection to this address appears once the paid sale is done.
        Till.waitFor(() -> !shadowOf(door).getBluetoothGatts().isEmpty());
    }

    @Test
    public void clearCartThenLoadThePreviousSale() {
        open();
        // With no earlier sale, loading the previous sale only shows a toast.
        confirmAfter(R.id.btn_last_order);
        Till.waitFor(() -> "暂无前单".equals(Till.toast()));
        add(WATER);
        add(MILK);
        confirmAfter(R.id.btn_clear);
        Till.waitFor(() -> cart() == 0);
        assertEquals("合计：共0件", Till.text(cashier.getWindow().getDecorView(), R.id.tv_goods_number));
        confirmAfter(R.id.btn_last_order);
        // Clearing keeps the cleared cart as the previous sale: water 2.00 plus milk 3.00 gives
        // 5.00.
        assertEquals(2, cart());
        assertEquals("5.00", total());
    }

    @Test
    public void hungOrdersRecallTheTappedThenTheFirstDeleteOneThenClear() {
        open();
        add(WATER);
        // Pressing the hang button with goods in the cart hangs them and opens the hung-order
        // dialog. The test closes that dialog by hand.
        cashier.findViewById(R.id.btn_pending_order).performClick();
        assertEquals(0, cart());
        Till.latestDialog().dismiss();
        add(MILK);
        RecyclerView titles = hang(2);
        // Position 1 is the milk, hung after the water. Paying next recalls the tapped order into
        // the cart.
        titles.findViewHolderForAdapterPosition(1).itemView.performClick(); // the milk order
        Till.latestDialog().findViewById(R.id.btn_next_pay).performClick();
        assertEquals("纯牛奶250ml", firstLine());
        hang(2); // milk hung again: the dialog now stands on the first order, water
        Till.latestDialog().findViewById(R.id.btn_next_pay).performClick();
        assertEquals("矿泉水550ml", firstLine());
        assertEquals("挂单1", ((Button) cashier.findViewById(R.id.btn_pending_order)).getText().toString());

        // After the water was recalled and hung again, it sits behind the milk, so position 1 now
        // picks the water.
        hang(2).findViewHolderForAdapterPosition(1).itemView.performClick(); // water, hung after the milk that stayed
        Till.latestDialog().findViewById(R.id.btn_delete).performClick();
        Till.latestDialog().findViewById(R.id.btn_next_pay).performClick();
        assertEquals(1, cart());
        assertEquals("纯牛奶250ml", firstLine());
        assertEquals("挂单0", ((Button) cashier.findViewById(R.id.btn_pending_order)).getText().toString());

        cashier.findViewById(R.id.btn_pending_order).performClick();
        // The hang click first hangs the recalled milk. Clear then empties the hung list, so the
        // next click finds nothing to recall.
        Till.latestDialog().findViewById(R.id.btn_clear).performClick();
        cashier.findViewById(R.id.btn_pending_order).performClick();
        Till.waitFor(() -> "暂无挂单".equals(Till.toast()));
    }

    @Test
    public void onlineOrderCodesPickUpDeliverAndCheckTickets() {
        open();
        // The scanned code's TipsDialog title tells which action the code leads to, and tips
        // accepts it.
        Till.scan(cashier, "33240601000502");
        tips("自提核销");
        Till.waitFor(() -> Till.toast().endsWith("已核销"));
        Till.scan(cashier, "33240601000501");
        Dialog ready = tips("完成分拣登记");
        assertEquals("是否店员自行配送", Till.text(ready.getWindow().getDecorView(), R.id.tv_tips_message));
        Till.waitFor(() -> Till.toast().endsWith("已发货"));

        // The same ticket scanned twice is verified once. The second scan is announced as already
        // verified.
        Till.scan(cashier, "TG20240601001");
        Till.waitFor(() -> spoken().contains("核销成功"));
        Till.scan(cashier, "TG20240601001");
        Till.waitFor(() -> spoken().contains("已核销过"));
    }

    @Test
    public void shiftHandoverNeedsThePasswordPrintsTheDayAndCloses() {
        Till.attachUsbPrinter(true);
        open();
        cashier.findViewById(R.id.btn_save_class).performClick();
        // A wrong password shows a toast and leaves the till open.
        pad("111111");
        Till.waitFor(() -> "密码错误!".equals(Till.toast()));
        cashier.findViewById(R.id.btn_save_class).performClick();
        pad(Till.PASSWORD);
        // The right password prints the day report and finishes the activity.
        Till.waitFor(cashier::isFinishing);
        assertTrue(Till.UsbPrinterLink.received("GBK").contains("交班报表") && Till.UsbPrinterLink.received("GBK").contains("收银员: 张店长"));
        Till.waitFor(() -> "交班成功".equals(Till.toast()));
    }

    @Test
    public void shiftHandoverStaysOpenWithoutAPrintOrOnAnEmptyDay() {
        open();
        cashier.findViewById(R.id.btn_save_class).performClick();
        pad(Till.PASSWORD);
        // Without an attached printer, the handover fails aloud and the till stays open.
        Till.waitFor(() -> spoken().contains("交班失败，请确认打印机是否连接"));
        assertFalse(cashier.isFinishing());

        Till.attachUsbPrinter(true);
        // The old cashier is unregistered before the new sign-in, so only the new activity
        // receives EventBus events.
        EventBus.getDefault().unregister(cashier);
        LoginActivity login = Till.openLogin(server);
        login.etUser.setText("13800000002");
        login.etPwd.setText("654321");
        login.btnLogin.performClick();
        // The new activity is built from the intent that the login screen started.
        cashier = Robolectric.buildActivity(CashierActivity.class, Till.nextStarted(login, CashierActivity.class)).setup().get();
        cashier.findViewById(R.id.btn_save_class).performClick();
        pad("654321");
        // This account has no sales today, so handover is refused before anything is printed.
        Till.waitFor(() -> "当天无销售金额,无法交班".equals(Till.toast()));
        assertFalse(cashier.isFinishing());
        assertEquals("", Till.UsbPrinterLink.received("GBK"));
    }

    private void open() {
        cashier = Till.signIn(server);
    }

    private void add(String code) {
        // The line count is taken before the scan. The wait then ends on any new line, including a
        // counted-up line being replaced by two.
        int lines = cart();
        Till.scan(cashier, code);
        Till.waitFor(() -> cart() > lines);
    }

    /** The cart's total (the rows have a tv_goods_price too). */
    private String total() {
        return Till.text((View) cashier.findViewById(R.id.tv_goods_number).getParent(), R.id.tv_goods_price);
    }

    /** Hangs the cart and returns the hung-order dialog's titles once it lists this many. */
    private RecyclerView hang(int orders) {
        cashier.findViewById(R.id.btn_pending_order).performClick();
        Dialog hung = Till.latestDialog();
        assertTrue(hung instanceof PendingOrderDialog);
        RecyclerView titles = hung.findViewById(R.id.recycler_view_top);
        // Polls until the titles list shows the expected number of hung orders, so the caller can
        // tap by position.
        Till.waitFor(() -> titles.getChildCount() == orders);
        return titles;
    }

    private String firstLine() {
        // Reads the name straight from the adapter's data, so the row need not be laid out.
        return ((CashierVAdapter) goods().getAdapter()).getData().get(0).getName();
    }

    private RecyclerView goods() {
        return cashier.findViewById(R.id.recyclerview);
    }

    private int cart() {
        return goods().getAdapter().getItemCount();
    }

    /** Types on the latest number pad and presses OK. */
    private static void pad(String keys) {
        Dialog pad = Till.latestDialog();
        Context c = pad.getContext();
        for (char k : keys.toCharArray()) {
            // Digit buttons are resolved by resource name btn_num0 to btn_num9. An unknown name
            // gives id 0, and findViewById then returns null.
            pad.findViewById(k == '.' ? R.id.btn_point : c.getResources().getIdentifier("btn_num" + k, "id", c.getPackageName())).performClick();
        }
        // OK is pressed even for an empty string, which accepts what the pad already shows.
        pad.findViewById(R.id.btn_numOK).performClick();
    }

    /** Taps a cart line and types its new quantity. */
    private void quantity(int line, String number) {
        Till.row(goods(), line).performClick();
        pad(number);
    }

    private void confirmAfter(int button) {
        cashier.findViewById(button).performClick();
        confirm();
    }

    /** The right button of the app's yes/no dialog. */
    private static void confirm() {
        Till.latestDialog().findViewById(R.id.splash_dialog_right).performClick();
    }

    /** Waits for the TipsDialog with this title and taps its right button. */
    private static Dialog tips(String title) {
        Till.waitFor(() -> Till.latestDialog() instanceof TipsDialog && Till.latestDialog().isShowing()
                && title.equals(Till.text(Till.latestDialog().getWindow().getDecorView(), R.id.tv_tips_title)));
        Dialog tips = Till.latestDialog();
        tips.findViewById(R.id.tv_tips_right).performClick();
        return tips;
    }

    private static String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // All utterances of the last TextToSpeech instance are joined, so contains() matches any
        // of them and not only the latest.
        return String.join("\n", shadowOf(tts).getSpokenTextList());
    }
}
