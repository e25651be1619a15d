/*
 * Tests the stock-in note and the return note, each opened from the cashier screen after signing
 * in to a fresh ShopServer. Goods are added by scanning bar codes or through the search dialog.
 * Tapping a line opens Till's number pad for its quantity, and tv_modify_goods opens it for the
 * price. The running total is read from the footer beside tv_submit_order. After a submit,
 * lastNote reads the server's notes array by reflection, and lines() flattens its cartGoods into
 * "goods:number x price" text for comparison.
 */
package com.lorsavo.mts;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.chanlaituan.mall.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorsavo.Till;
import com.lorsavo.applcation.BKBApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Arrays;

import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J30 stock-in note (SubOrderActivity) and J31 return note (RefundSubOrderActivity). */
@RunWith(RobolectricTestRunner.class)
public class StockNoteTest {
    private static final String WATER = "6901234567892";
    private static final String COLA = "6920000000015";
    private ShopServer server;
    private CashierActivity cashier;

    @Before
    public void setUp() throws IOException {
        server = ShopServer.start("127.0.0.1", 0);
        cashier = Till.signIn(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** J30 from bt_store_input: scan, search, quantity, price, draft kept, supplier, submit at the shown prices; the total is reset (slip 16). */
    @Test
    public void stockInNote() {
        Activity note = open(R.id.bt_store_input, SubOrderActivity.class);
        // Scanning the same code twice keeps "1件" but doubles the sum from 1.20 to 2.40, so the
        // count is of lines and the second scan raised the quantity.
        scan(note, WATER, "共计1件，合计1.20元");
        scan(note, WATER, "共计1件，合计2.40元");

        note.findViewById(R.id.tv_search_goods).performClick();
        Dialog search = Till.latestDialog();
        ((EditText) search.findViewById(R.id.et_search_key)).setText("可乐");
        ((EditText) search.findViewById(R.id.et_search_num)).setText("3");
        // Three colas at 2.10 add 6.30, making 2 lines and 2.40 + 6.30 = 8.70.
        search.findViewById(R.id.btn_search).performClick();
        pick(search.findViewById(R.id.rv_search));
        assertEquals("共计2件，合计8.70元", total(note));

        tapLine(note);
        // Quantity 5 and price 3 apply to the water line: 5 × 3.0 = 15.00, plus the colas' 6.30,
        // gives 21.30.
        Till.pad("5", "OK");
        note.findViewById(R.id.tv_modify_goods).performClick();
        Till.pad("3", "OK");
        assertEquals("共计2件，合计21.30元", total(note));

        // A new instance built without an intent still shows 21.30, so the draft is kept between
        // screens.
        note = reopen(SubOrderActivity.class);
        assertEquals("共计2件，合计21.30元", total(note));
        ((EditText) note.findViewById(R.id.et_shop_name)).setText("鲜果");
        note.findViewById(R.id.btn_search).performClick();
        // The supplier search for the short name must return one match, and picking it fills in
        // the full name.
        pick(Till.latestDialog().findViewById(R.id.rv_supplier));
        assertEquals("鲜果批发", ((EditText) note.findViewById(R.id.et_shop_name)).getText().toString());

        submit(note);
        JsonObject sent = lastNote();
        assertEquals(1, sent.get("orderType").getAsInt());
        assertEquals(2047, sent.get("userId").getAsInt());
        // Water (goods 1) at 5 × 3.0 and cola (goods 2) at 3 × 2.1.
        assertEquals("1:5x3.0,2:3x2.1", lines(sent));
        // A submit empties the saved draft.
        assertEquals("", BKBApplication.get("TEMP_SUB_GOODS"));
    }

    /** J31 from btn_store_refund: the same note sent with orderType 3 and no supplier. */
    @Test
    public void returnNote() {
        Activity note = open(R.id.btn_store_refund, RefundSubOrderActivity.class);
        scan(note, COLA, "共计1件，合计2.10元");
        tapLine(note);
        Till.pad("4", "OK");
        note.findViewById(R.id.tv_modify_goods).performClick();
        Till.pad("3", "OK");
        note = reopen(RefundSubOrderActivity.class);
        // 4 × 3.0 = 12.00 for the one cola line.
        assertEquals("共计1件，合计12.00元", total(note));

        submit(note);
        JsonObject sent = lastNote();
        assertEquals(3, sent.get("orderType").getAsInt());
        assertEquals("2:4x3.0", lines(sent));
        assertEquals("", BKBApplication.get("TEMP_REFUND_SUB_GOODS"));
    }

    /** Slip 12 on both notes: the close key or an emptied entry on the price pad and an emptied quantity change nothing; close on the quantity removes the line; clear empties the note. */
    @Test
    public void numberPadKeysAndClear() {
        // The same key sequence runs on both note types.
        for (Class<? extends Activity> type : Arrays.asList(SubOrderActivity.class, RefundSubOrderActivity.class)) {
            Activity note = Robolectric.buildActivity(type).setup().get();
            scan(note, WATER, "共计1件，合计1.20元");
            note.findViewById(R.id.tv_modify_goods).performClick();
            // Close, and Del followed by OK on the price pad, both leave the price at 1.20. So
            // does an emptied quantity.
            Till.pad("", "Close");
            note.findViewById(R.id.tv_modify_goods).performClick();
            Till.pad("", "Del", "OK");
            tapLine(note);
            Till.pad("", "Del", "OK");
            assertEquals("共计1件，合计1.20元", total(note));
            tapLine(note);
            // Close on the quantity pad removes the line, bringing the note to 0 lines.
            Till.pad("", "Close");
            assertEquals("共计0件，合计0.00元", total(note));

            scan(note, COLA, "共计1件，合计2.10元");
            note.findViewById(R.id.tv_clear_goods).performClick();
            // Clearing only happens after the dialog's right button confirms it.
            Till.latestDialog().findViewById(R.id.splash_dialog_right).performClick();
            assertEquals("共计0件，合计0.00元", total(note));
        }
    }

    private Activity open(int button, Class<? extends Activity> type) {
        cashier.findViewById(button).performClick();
        return Robolectric.buildActivity(type, Till.nextStarted(cashier, type)).setup().get();
    }

    private static Activity reopen(Class<? extends Activity> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    private static void scan(Activity note, String code, String total) {
        Till.scan(note, code);
        Till.waitFor(() -> total.equals(total(note)));
    }

    private static void pick(RecyclerView list) {
        // The wait requires exactly one result before clicking, so a search that matches more
        // never picks a row.
        Till.waitFor(() -> list.getAdapter().getItemCount() == 1);
        Till.row(list, 0).performClick();
    }

    private static void tapLine(Activity note) {
        Till.row(note.findViewById(R.id.recyclerview), 0).performClick();
    }

    /** The note's total (each line has a tv_total_price too). */
    private static String total(Activity note) {
        // The lookup is scoped to tv_submit_order's parent so it finds the note total, not a
        // line's own tv_total_price.
        return Till.text((View) note.findViewById(R.id.tv_submit_order).getParent(), R.id.tv_total_price);
    }

    private static void submit(Activity note) {
        note.findViewById(R.id.tv_submit_order).performClick();
        // A submit is complete once the total resets to zero lines and the success toast is
        // showing.
        Till.waitFor(() -> "共计0件，合计0.00元".equals(total(note)));
        assertTrue(Till.toast().startsWith("提交成功"));
    }

    /** The note as the server keeps it. */
    private JsonObject lastNote() {
        // notes is a field of ShopServer read by reflection, and its last element is the latest
        // submission.
        JsonArray notes = ReflectionHelpers.getField(server, "notes");
        return notes.get(notes.size() - 1).getAsJsonObject();
    }

    private static String lines(JsonObject note) {
        StringBuilder s = new StringBuilder();
        // The separator is added only before the second and later lines. retail_price is read as a
        // string so "3.0" is compared exactly as the server keeps it.
        note.getAsJsonArray("cartGoods").forEach(l -> s.append(s.length() == 0 ? "" : ",")
                .append(l.getAsJsonObject().get("goods_id").getAsInt()).append(':').append(l.getAsJsonObject().get("number").getAsInt())
                .append('x').append(l.getAsJsonObject().get("retail_price").getAsString()));
        return s.toString();
    }
}
