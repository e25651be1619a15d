/*
 * Drives the delivery console end to end against a local ShopServer. setUp signs a cashier in,
 * opens the console from the till and waits until both online orders and the shop header have
 * loaded. The tests then tap buttons inside order rows with tap, read order rows and console text
 * with rowText and text, and read and close the console's message boxes with message. The checks
 * therefore see the state the console builds from server replies, including the balances, delivery
 * log, refund toast and top-up intent.
 */
package com.lorsavo.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chanlaituan.mall.R;
import com.lorsavo.Till;
import com.lorsavo.mts.CashierActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J27 delivery console: balances, online orders, fee estimate, call, query, cancel, refund, top up. */
@RunWith(RobolectricTestRunner.class)
public class ShippingDialogTest {
    private static final int ORDER_501 = 1; // listed newest first: 503, 501
    private ShopServer server;
    private CashierActivity cashier;
    private ShippingDialog console;
    private RecyclerView orders;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port, and signIn is handed the server so the till
        // talks to that instance.
        server = ShopServer.start("127.0.0.1", 0);
        cashier = Till.signIn(server);
        cashier.findViewById(R.id.btn_order_tcps).performClick();
        // Several dialogs may be showing after the click. The loop keeps the last ShippingDialog
        // it finds, and setUp fails on the next line with a null console if there is none.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ShippingDialog) {
                console = (ShippingDialog) d;
            }
        }
        orders = console.findViewById(R.id.lv_shiplist);
        // The orders and the shop header arrive asynchronously. Waiting for both keeps the first
        // assertions of each test from reading an empty list or blank header.
        Till.waitFor(() -> orders.getAdapter().getItemCount() == 2 && !text(R.id.tv_shopName).isEmpty());
    }

    @After
    public void tearDown() {
        // EventBus.getDefault() is a process-wide singleton, so an activity left registered would
        // still receive events posted in later tests.
        EventBus.getDefault().unregister(cashier);
        server.stop();
    }

    @Test
    public void consoleShowsBalancesAndRunsACourierOrderThenRefundsAndTopsUp() {
        assertEquals("示例便利店", text(R.id.tv_shopName));
        assertEquals("地址：幸福路88号", text(R.id.tv_shopAddress));
        assertEquals("￥：123.45元", text(R.id.tv_dada_money));
        assertEquals("￥：0.00元", text(R.id.tv_sftc_money));
        // The SFTC balance is 0.00, so its refund button is hidden, while the DADA balance of
        // 123.45 yuan is 12345 cents.
        assertEquals(View.GONE, console.findViewById(R.id.btn_sftc_refund_money).getVisibility());
        assertEquals("配送状态：等待配送", rowText(ORDER_501, R.id.tv_online_psstatus));

        // The fee estimate is answered in a message box, which message() reads and then closes
        // before the next tap.
        tap(ORDER_501, R.id.btn_online_prefee);
        assertEquals("配送距离1800米。预估费用：700分,配送方：DADA", message());
        tap(ORDER_501, R.id.btn_call_dada);
        // The log is filled once the call reply arrives, so the check polls with startsWith. Only
        // the fixed prefix is compared, and whatever follows the pickup-code label is not checked.
        Till.waitFor(() -> text(R.id.tv_online_log).startsWith("等待接单，接单方：DADA\n配送距离：1800\n配送费：700\n取货码："));
        // rowText returns "" while the list is reloading, so this wait keeps polling instead of
        // failing on a missing row.
        Till.waitFor(() -> "配送状态：骑手已接单".equals(rowText(ORDER_501, R.id.tv_online_psstatus)));
        tap(ORDER_501, R.id.btn_query_order_ps);
        Till.waitFor(() -> text(R.id.tv_online_log).startsWith("\n订单状态：骑手已接单\n配送员：周骑手\n电话：13600000001\n配送费：700"));
        tap(ORDER_501, R.id.btn_cancel_order_ps);
        assertEquals("配送已取消,违约金：200", message());

        // The refund asks for confirmation first. The toast's cents figure is the DADA balance
        // after the fee was charged, returned on cancel and the penalty kept.
        console.findViewById(R.id.btn_dada_refund_money).performClick();
        Till.latestDialog().findViewById(R.id.splash_dialog_right).performClick();
        Till.waitFor(() -> "退款金额：12145".equals(Till.toast())); // 12345 - 700 + 700 - 200

        // Opening the top-up panel also selects SFTC as the courier, which courierRefusalsAreShown
        // relies on.
        console.findViewById(R.id.btn_sftc_add_money).performClick();
        assertEquals(View.VISIBLE, console.findViewById(R.id.rl_add_money).getVisibility());
        console.findViewById(R.id.btn_add_50).performClick();
        Intent[] pay = new Intent[1];
        Till.waitFor(() -> {
            Intent next = shadowOf(cashier).getNextStartedActivity();
            // getNextStartedActivity consumes one started intent per call. The loop keeps the
            // first ACTION_VIEW intent and skips any other activities started in between.
            pay[0] = next != null && Intent.ACTION_VIEW.equals(next.getAction()) ? next : pay[0];
            return pay[0] != null;
        });
        // The 50 button becomes amount=5000, which is 50 yuan in cents.
        assertTrue(pay[0].getDataString().endsWith("/cashier/charge?service_trans_id=SFTC&amount=5000"));
        assertFalse(console.isShowing());
    }

    @Test
    public void courierRefusalsAreShown() {
        // Cancelling before any courier has been called is refused in a message box.
        tap(ORDER_501, R.id.btn_cancel_order_ps);
        assertEquals("该订单未呼叫配送", message());
        tap(ORDER_501, R.id.btn_query_order_ps);
        Till.waitFor(() -> "该订单未呼叫配送".equals(Till.toast()));
        // A refused query reports only through a toast and writes nothing to the order log.
        assertEquals("", text(R.id.tv_online_log));

        console.findViewById(R.id.btn_sftc_add_money).performClick(); // picks SFTC, which has no balance
        tap(ORDER_501, R.id.btn_call_dada);
        // The console checks the selected courier's balance before calling it. With SFTC at 0.00,
        // the order keeps its waiting status.
        assertEquals("顺丰同城余额不足，请先充值", message());
        assertEquals("配送状态：等待配送", rowText(ORDER_501, R.id.tv_online_psstatus));
    }

    @Test
    public void aFailedRefreshClosesTheProgressAndLeavesNoRowToTap() {
        // Stopping the server makes the reload fail. The test then checks that the progress dialog
        // is closed and the list is emptied rather than left stale.
        server.stop(); // the reload cannot reach the server
        console.findViewById(R.id.btn_refresh).performClick();
        Till.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        Till.waitFor(() -> orders.getChildCount() == 0);
    }

    private void tap(int position, int button) {
        // Till.row resolves the row view at this adapter position, and the button is looked up
        // inside that row only.
        Till.row(orders, position).findViewById(button).performClick();
    }

    private String rowText(int position, int id) {
        // While a reload is under way the adapter can hold fewer items than the position, and
        // returning "" lets a polling caller try again.
        if (orders.getAdapter().getItemCount() <= position) {
            return ""; // reloading
        }
        return Till.text(Till.row(orders, position), id);
    }

    /** Waits for the console's message box, closes it and returns its text. */
    private static String message() {
        // A one-element array lets the polling lambda hand the dialog out, since a lambda cannot
        // assign a local variable.
        Dialog[] box = new Dialog[1];
        Till.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Only a showing dialog that has a warnmessage view counts. If several qualify,
                // the last one in shown order is kept.
                if (d.isShowing() && d.findViewById(R.id.warnmessage) != null) {
                    box[0] = d;
                }
            }
            return box[0] != null;
        });
        // The text is read before the right button closes the box, because the dialog may not be
        // readable afterwards.
        String text = Till.text(box[0].getWindow().getDecorView(), R.id.warnmessage);
        box[0].findViewById(R.id.splash_dialog_right).performClick();
        return text;
    }

    private String text(int id) {
        // Reads from the console's decor view, so ids are looked up in the console rather than in
        // the cashier screen behind it.
        return Till.text(console.getWindow().getDecorView(), id);
    }
}
