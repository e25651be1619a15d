/*
 * Tests SaleListActivity, opened from CashierActivity's order-list button, against a ShopServer.
 * In setUp, seven cash sales are added to the server so the records span two pages.
 * Till.UsbPrinterLink records the printer output so reprints can be read back as GBK text, and the
 * TextToSpeech shadow exposes what the screen spoke after payment checks and refunds. Row checks
 * read the RecyclerView adapter's count and bound views. Where a reload is awaited, the main
 * looper is idled in 100 ms steps so posted UI work runs between polls.
 */
package com.lorsavo.mts;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chanlaituan.mall.R;
import com.google.gson.JsonObject;
import com.hjq.http.EasyConfig;
import com.lorsavo.Till;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.IOException;
import java.time.Duration;

import shopserver.ShopServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J32 sales records (SaleListActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Till.UsbPrinterLink.class)
public class SaleListTest {
    private ShopServer server;
    private SaleListActivity sales;
    private RecyclerView list;

    @Before
    public void setUp() throws IOException {
        server = ShopServer.start("127.0.0.1", 0);
        // Any printer left from an earlier test is detached before a fresh one is attached.
        Till.detachUsbPrinter();
        Till.attachUsbPrinter(true);
        CashierActivity cashier = Till.signIn(server);
        for (int n = 0; n < 7; n++) { // another till's cash sales: 11 in all, two pages
            // Each pass submits an order with one line (goods 1, quantity 1 at 1.8) and pays it
            // through wxCashPay using the id from data.orderInfo of the submit reply.
            JsonObject order = Till.ask(server, "/cashier/order/submit",
                    "{\"cartParam\":{\"userId\":-1,\"cartGoods\":{\"1\":{\"num\":1,\"price\":1.8}}}}");
            Till.ask(server, "/cashier/pay/wxCashPay", "{\"orderId\":" + order.getAsJsonObject("data")
                    .getAsJsonObject("orderInfo").get("id") + "}");
        }
        cashier.findViewById(R.id.btn_order_list).performClick();
        // Building from the intent the cashier started passes along whatever extras that intent
        // carries.
        sales = Robolectric.buildActivity(SaleListActivity.class, Till.nextStarted(cashier, SaleListActivity.class)).setup().get();
        list = sales.findViewById(R.id.recyclerview);
        // The first page holds 10 of the 11 sales, leaving one row for load-more.
        Till.waitFor(() -> rows() == 10);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** J32 from btn_order_list: load more, pay-type tabs, search, expand, reprint, check payment, a cash refund. */
    @Test
    public void salesRecords() {
        // A pull-up at the end of the list, as autoLoadMore plays it; the layout loads only with a footer.
        ((RefreshLayout) sales.findViewById(R.id.refreshLayout)).autoLoadMore();
        // 11 is the 10 rows of page one plus the single row of page two.
        waitRows(11);
        sales.findViewById(R.id.btn_sale_wx).performClick();
        // Each pay-type tab reloads the list with only that type: 2 WeChat, 8 cash and 1 Alipay
        // rows, which add up to the 11.
        waitRows(2);
        sales.findViewById(R.id.btn_sale_xj).performClick();
        waitRows(8);
        sales.findViewById(R.id.btn_sale_zfb).performClick();
        waitRows(1);
        assertTrue(content(0).contains("支付方式：支付宝"));
        View check = Till.row(list, 0).findViewById(R.id.btn_re_check);
        assertEquals(View.VISIBLE, check.getVisibility());
        check.performClick();
        Till.waitFor(() -> spoken().startsWith("订单20240531100103已支付"));
        sales.findViewById(R.id.btn_sale_all).performClick();
        waitRows(10);
        search("20240601100101", "支付方式：现金");
        // The cash sale's check button is INVISIBLE rather than GONE, so it keeps its space in the
        // row.
        assertEquals(View.INVISIBLE, Till.row(list, 0).findViewById(R.id.btn_re_check).getVisibility());

        View row = Till.row(list, 0);
        // The goods list starts collapsed, and clicking the row expands it. Row 0 is looked up
        // again after the click before it is read.
        assertEquals(View.GONE, row.findViewById(R.id.rv_goods).getVisibility());
        row.performClick();
        assertEquals(View.VISIBLE, Till.row(list, 0).findViewById(R.id.rv_goods).getVisibility());

        Till.row(list, 0).findViewById(R.id.btn_re_print).performClick();
        // Reprinted bytes are decoded as GBK and must contain this order's number line.
        Till.waitFor(() -> Till.UsbPrinterLink.received("GBK").contains("订单号:  601"));

        Till.row(list, 0).findViewById(R.id.btn_refund).performClick();
        // splash_dialog_right confirms the refund dialog.
        Till.latestDialog().findViewById(R.id.splash_dialog_right).performClick();
        Till.waitFor(() -> spoken().startsWith("请退还顾客现金"));
        assertEquals("已退款", button(0));
    }

    /** A load-more that fails (the server out of reach) ends its spinner, and the next one loads that page. */
    @Test
    public void failedLoadMoreIsRetried() {
        RefreshLayout refresh = sales.findViewById(R.id.refreshLayout);
        String server = EasyConfig.getInstance().getServer();
        EasyConfig.getInstance().setServer("http://127.0.0.1:9");
        refresh.autoLoadMore();
        Till.waitFor(() -> Till.toast().contains("127.0.0.1:9"));
        EasyConfig.getInstance().setServer(server);
        // The test polls until the layout is back to RefreshState.None, idling the looper so the
        // finishing spinner can settle before the next autoLoadMore.
        Till.waitFor(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return refresh.getState() == RefreshState.None;
        });
        refresh.autoLoadMore();
        // Reaching 11 rows shows the failed page is loaded again, not skipped.
        waitRows(11);
    }

    /** A pay-code refund the provider refuses is spoken and leaves the sale refundable; a refunded sale is not offered again, nor shown on the next sale's row. */
    @Test
    public void refusedAndRepeatedRefunds() {
        search("20240601100102", "王小明");
        Till.row(list, 0).findViewById(R.id.btn_refund).performClick();
        Till.latestDialog().findViewById(R.id.splash_dialog_right).performClick();
        Till.waitFor(() -> "退款未完成，支付渠道未受理".equals(spoken()));
        // A refused refund leaves the button text unchanged, so the sale can still be refunded.
        assertNotEquals("已退款", button(0));

        // This sale is already refunded. Its button shows that, and pressing it again only gives a
        // toast.
        search("20240531100104", "散客");
        assertEquals("已退款", button(0));
        Till.row(list, 0).findViewById(R.id.btn_refund).performClick();
        Till.waitFor(() -> "暂时无法退款".equals(Till.toast()));
        search("20240601100102", "王小明"); // bound to the row that showed the refunded sale
        assertEquals("退款", button(0));
    }

    private void search(String orderSn, String shown) {
        ((EditText) sales.findViewById(R.id.et_order_search)).setText(orderSn);
        sales.findViewById(R.id.btn_search_order).performClick();
        // The test waits for exactly one row containing the expected text, which tells the new
        // result apart from the list shown before the search.
        Till.waitFor(() -> rows() == 1 && content(0).contains(shown));
    }

    private void waitRows(int n) {
        Till.waitFor(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return rows() == n;
        });
    }

    private int rows() {
        return list.getAdapter().getItemCount();
    }

    private String content(int position) {
        return ((TextView) Till.row(list, position).findViewById(R.id.tv_content)).getText().toString();
    }

    private String button(int position) {
        return ((TextView) Till.row(list, position).findViewById(R.id.btn_refund)).getText().toString();
    }

    private static String spoken() {
        String text = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
        // "" replaces null when nothing has been spoken yet, so callers can use equals and
        // startsWith without a null check.
        return text == null ? "" : text;
    }
}
