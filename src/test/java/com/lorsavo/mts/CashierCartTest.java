/*
 * Fills the cashier's cart the way a user would: scanning codes, searching by name, typing on the
 * number pad, adding members and coupons, and changing prices. Each test signs in against a fresh
 * local ShopServer and then checks what the cart shows. The helpers read the cart's line count,
 * row fields after a forced layout, the cart total and the last spoken text. Some tests rebuild
 * CashierActivity to prove the cart is saved and restored across starts. pad assumes the latest
 * dialog is a showing PendingVipDialog and idles the main looper after its keys, so later reads
 * see the result.
 */
package com.lorsavo.mts;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.chanlaituan.mall.R;
import com.lorsavo.Till;
import com.lorsavo.applcation.BKBApplication;
import com.lorsavo.dialog.CommonSearchDialog;
import com.lorsavo.dialog.PendingVipDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J05–J12: the cashier's cart as a user fills it (scan, search, number pad, member, coupon, prices). */
@RunWith(RobolectricTestRunner.class)
public class CashierCartTest {
    /**
     * Indexed by digit value, so pad maps the character '7' to DIGITS[7] with c - '0'.
     */
    private static final int[] DIGITS = {R.id.btn_num0, R.id.btn_num1, R.id.btn_num2, R.id.btn_num3, R.id.btn_num4,
            R.id.btn_num5, R.id.btn_num6, R.id.btn_num7, R.id.btn_num8, R.id.btn_num9};
    private ShopServer server;
    private CashierActivity cashier;

    @Before
    public void setUp() throws Exception {
        server = ShopServer.start("127.0.0.1", 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void scanAddsGoodsThenCountsThemUpWithTotalsAndSpeech() {
        // Each test signs in itself, because savedCartIsRestored and others rebuild the activity
        // after signing in.
        cashier = Till.signIn(server);
        scan("6901234567892", () -> lines() == 1);
        assertEquals("2.00", total());
        // The announcement combines the quantity, the unit and the goods name.
        assertEquals("1瓶矿泉水550ml", spoken());
        // scanRules shows that the same code read twice within half a second is added once.
        // Till.later() separates the two scans so the second one counts up the line.
        Till.later();
        scan("6901234567892", () -> "4.00".equals(total()));
        assertEquals(1, lines());
        assertEquals("2瓶", row(0, R.id.tv_goods_num));
        assertEquals("合计：共2件", text(R.id.tv_goods_number));
        assertEquals("2瓶矿泉水550ml", spoken());
    }

    @Test
    public void scanRules() {
        cashier = Till.signIn(server);
        // one code, two goods: the picker lists both and adds the one picked
        Till.scan(cashier, "6950000000017");
        // A code shared by two goods opens a CommonSearchDialog picker instead of adding a line
        // directly.
        Till.waitFor(() -> Till.latestDialog() instanceof CommonSearchDialog && Till.latestDialog().isShowing());
        RecyclerView picker = Till.latestDialog().findViewById(R.id.rv_search);
        assertEquals(2, picker.getAdapter().getItemCount());
        // Picking row 1 adds the strawberry yogurt at 4.80.
        tap(picker, 1);
        assertEquals("酸奶草莓", row(0, R.id.tv_goods_name));
        assertEquals("4.80", total());
        // a gun that reads the same code twice within half a second adds it once
        Till.scan(cashier, "6901234567892\n6901234567892");
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().contains("你扫的太快了！"));
        Till.waitFor(() -> lines() == 2);
        assertEquals("1瓶", row(1, R.id.tv_goods_num));
        // unknown code
        Till.scan(cashier, "6999999999999");
        toast("未找到商品：6999999999999");
        assertEquals(2, lines());
        // bundled gift goods come with the goods
        scan("6930000000012", () -> lines() == 4);
        assertEquals("赠品小包纸巾(赠品)", row(3, R.id.tv_goods_name));
        assertEquals("13.30", total());
        // buy 3 get 1: four cans charge three
        scan("6920000000015", () -> lines() == 5);
        tap(recycler(), 4);
        pad("4=");
        assertEquals("赠:1", row(4, R.id.tv_gift_num));
        // Four cans mark one as free and charge three, so the total goes from 13.30 to 23.80
        // (13.30 + 3 × 3.50).
        assertEquals("23.80", total());
    }

    @Test
    public void savedCartIsRestoredAtTheNextStart() {
        cashier = Till.signIn(server);
        scan("6901234567892", () -> lines() == 1);
        scan("6920000000015", () -> lines() == 2);
        // The rebuilt activity reloads the saved cart: water 2.00 plus one can 3.50 gives 5.50.
        cashier = Robolectric.buildActivity(CashierActivity.class).setup().get();
        assertEquals(2, lines());
        assertEquals("可乐330ml(买3送1)", row(1, R.id.tv_goods_name));
        assertEquals("5.50", total());
    }

    @Test
    public void searchByNameAddsThePickedGoodsAndCountsThemUp() {
        cashier = Till.signIn(server);
        // The quantity "2" is typed in the search dialog, and the picked milk is added as 2 boxes
        // at 12.80, giving 25.60.
        search("牛奶", "2", 1);
        assertEquals("纯牛奶1L", row(0, R.id.tv_goods_name));
        assertEquals("2盒", row(0, R.id.tv_goods_num));
        assertEquals("25.60", total());
        assertEquals("2盒纯牛奶1L注册会员,可减2.60元", spoken());
        // An empty quantity adds one more of the same goods to the existing line: 3 × 12.80 =
        // 38.40.
        search("牛奶", "", 1);
        assertEquals(1, lines());
        assertEquals("3盒", row(0, R.id.tv_goods_num));
        assertEquals("38.40", total());
    }

    @Test
    public void searchNeedsANameAndToldWhenNothingMatches() {
        cashier = Till.signIn(server);
        cashier.findViewById(R.id.bt_search_goods_dialog).performClick();
        Dialog dialog = Till.latestDialog();
        dialog.findViewById(R.id.btn_search).performClick();
        toast("请输入商品名称");
        ((EditText) dialog.findViewById(R.id.et_search_key)).setText("咖啡");
        dialog.findViewById(R.id.btn_search).performClick();
        toast("未找到商品：咖啡");
        assertEquals(0, ((RecyclerView) dialog.findViewById(R.id.rv_search)).getAdapter().getItemCount());
    }

    @Test
    public void numberPadSetsTheQuantityAndItsCloseKeyRemovesTheLine() {
        cashier = Till.signIn(server);
        scan("6901234567892", () -> lines() == 1);
        tap(recycler(), 0);
        // The pad opens showing the line's current quantity.
        assertEquals("1", Till.text(Till.latestDialog().getWindow().getDecorView(), R.id.tv_phone_number));
        pad("5=");
        assertEquals("5瓶", row(0, R.id.tv_goods_num));
        assertEquals("10.00", total());
        tap(recycler(), 0);
        // The close key removes the line. The saved cart under TEMP_CAR_GOODS becomes an empty
        // JSON array.
        pad("x");
        assertEquals(0, lines());
        assertEquals("0.00", total());
        assertEquals("[]", BKBApplication.get("TEMP_CAR_GOODS"));
    }

    @Test
    public void emptiedQuantityKeepsTheOldOneAndTheNextStartWorks() {
        cashier = Till.signIn(server);
        scan("6901234567892", () -> lines() == 1);
        tap(recycler(), 0);
        // Deleting the only digit and pressing OK leaves the quantity unchanged.
        pad("<=");
        assertEquals("1瓶", row(0, R.id.tv_goods_num));
        // The restart proves the unchanged quantity was saved: one water still totals 2.00.
        cashier = Robolectric.buildActivity(CashierActivity.class).setup().get();
        assertEquals("2.00", total());
    }

    @Test
    public void memberByPhoneGetsMemberPricesAndTheCustomerDisplayIsTold() {
        // Adding a display gives the till a second screen, where the customer dialog
        // SecondaryDisplayActivity is shown.
        ShadowDisplayManager.addDisplay("w480dp-h800dp");
        cashier = Till.signIn(server);
        scan("6901234567892", () -> lines() == 1);
        cashier.findViewById(R.id.btn_member).performClick();
        pad("9C13912345678="); // C clears the 9: no leading "0" is left before the number
        Till.waitFor(() -> cashier.findViewById(R.id.ll_vip_layout).getVisibility() == View.VISIBLE);
        assertEquals("13912345678", text(R.id.tv_vip_name));
        assertEquals("1.80", total());
        assertEquals("欢迎手机尾号5678的用户。当前积分：260", spoken());
        Dialog display = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof SecondaryDisplayActivity).findFirst().get();
        assertEquals("13912345678", Till.text(display.getWindow().getDecorView(), R.id.tv_sec_dialog_mobile));
        assertEquals("(积分260)", Till.text(display.getWindow().getDecorView(), R.id.tv_sec_bonue));
    }

    @Test
    public void memberRules() {
        cashier = Till.signIn(server);
        scan("6901234567892", () -> lines() == 1);
        // the phone pad refuses an empty entry
        cashier.findViewById(R.id.btn_member).performClick();
        Dialog pad = Till.latestDialog();
        // OK on an empty entry is refused with a toast, and the pad stays open for another try.
        pad("=");
        toast("请输入手机号码");
        assertTrue(pad.isShowing());
        // 9 typed then cleared with C is again an empty entry, so the pad stays open.
        pad("9C="); // cleared is empty as well
        assertTrue(pad.isShowing());
        pad.findViewById(R.id.btn_close_dialog).performClick();
        assertEquals("2.00", total());
        // a scanned member code
        Till.scan(cashier, "USER2");
        Till.waitFor(() -> "1.80".equals(total()));
        assertEquals("13912345678", text(R.id.tv_vip_name));
    }

    @Test
    public void couponIsShownAndDeductedOnceTheMinimumIsReached() {
        cashier = Till.signIn(server);
        scan("6940000000025", () -> lines() == 1);
        Till.scan(cashier, "COUPON6");
        Till.waitFor(() -> cashier.findViewById(R.id.ll_coupon).getVisibility() == View.VISIBLE);
        assertEquals("满50.0减10.0", text(R.id.tv_coupon));
        // With a coupon active, the total label splits into the whole amount and the amount that
        // counts towards the coupon.
        assertEquals("总金额:12.80,参与优惠金额:12.80", total());
        tap(recycler(), 0);
        pad("4=");
        // Four milks at 12.80 make 51.20, which reaches the 50.0 minimum, so 10.0 is taken off to
        // leave 41.20.
        assertEquals("41.20 (已满减10.0元)", total());
    }

    @Test
    public void memberCouponMakesAMemberAndPromotionGoodsDoNotCountTowardsTheMinimum() {
        cashier = Till.signIn(server);
        Till.scan(cashier, "COUPON5");
        Till.waitFor(() -> cashier.findViewById(R.id.ll_vip_layout).getVisibility() == View.VISIBLE);
        assertEquals("王小明   13912345678 优惠卷5.0元,满30.0元可用", text(R.id.tv_vip_name));
        assertEquals("欢迎手机尾号5678的用户。你获得5.0元的红包，满30.0元可用。", spoken());
        scan("6930000000012", () -> lines() == 2);
        tap(recycler(), 0);
        pad("6=");
        // Six promotion goods plus their gift add up to 35.40, but none of it counts towards the
        // coupon's 30.0 minimum.
        assertEquals("总金额:35.40,参与优惠金额:0.00", total());
    }

    @Test
    public void manualAmountAddsTheTypedAmountInCents() {
        cashier = Till.signIn(server);
        cashier.findViewById(R.id.btn_input_money).performClick();
        Till.waitFor(() -> Till.latestDialog() instanceof PendingVipDialog && Till.latestDialog().isShowing());
        pad("19.99=");
        // A manual amount becomes a line with a fixed goods code, and its quantity is the amount
        // in cents.
        assertEquals("00000000001", row(0, R.id.tv_goods_code));
        // 19.99 yuan is shown as 1999 cents.
        assertEquals("1999分", row(0, R.id.tv_goods_num));
        assertEquals("19.99", total());
        assertEquals("合计：共1件", text(R.id.tv_goods_number));
        assertEquals("手输金额19.99元", spoken());
    }

    @Test
    public void manualAmountPadClosedRemovesTheLine() {
        cashier = Till.signIn(server);
        cashier.findViewById(R.id.btn_input_money).performClick();
        Till.waitFor(() -> Till.latestDialog() instanceof PendingVipDialog && Till.latestDialog().isShowing());
        pad("x");
        assertEquals(0, lines());
        assertEquals("0.00", total());
    }

    @Test
    public void memberPriceChangeReachesTheServerAndTheCart() {
        cashier = Till.signIn(server);
        scan("6901234567892", () -> lines() == 1);
        cashier.findViewById(R.id.btn_change_hy).performClick();
        // The member price change is confirmed before the pad opens, and the pad is prefilled with
        // the current member price, 1.8.
        confirm();
        assertEquals("1.8", Till.text(Till.latestDialog().getWindow().getDecorView(), R.id.tv_phone_number));
        pad("1.5=");
        toast("修改成功。");
        assertEquals("会员：1.50", row(0, R.id.tv_goods_real_price));
        // the server keeps it: the line scanned afresh has the new price
        tap(recycler(), 0);
        pad("x");
        // Till.later() keeps the rescan from being treated as a too-fast repeat of the first scan.
        Till.later();
        scan("6901234567892", () -> lines() == 1);
        assertEquals("会员：1.50", row(0, R.id.tv_goods_real_price));
    }

    @Test
    public void retailPriceChangeWaitsForAChosenLineAndIgnoresAClosedOrEmptyPad() {
        cashier = Till.signIn(server);
        scan("6901234567892", () -> lines() == 1);
        // Rebuilding the activity leaves the restored line unselected, so the retail price change
        // first asks the user to choose a line.
        cashier = Robolectric.buildActivity(CashierActivity.class).setup().get();
        cashier.findViewById(R.id.btn_change_ls).performClick();
        toast("先选择修改项。");
        tap(recycler(), 0);
        // After a line is chosen, the change needs a confirmation before the pad opens.
        confirm();
        pad("2.5=");
        assertEquals("2.50", total());
        assertEquals("原价：2.50", row(0, R.id.tv_goods_price));
        toast("修改成功。");
        // Closing the pad, or deleting the prefilled price and pressing OK, must leave the 2.50
        // retail price in place.
        for (String keys : new String[]{"x", "<="}) {
            cashier.findViewById(R.id.btn_change_ls).performClick();
            confirm();
            pad(keys);
            assertEquals("2.50", total());
        }
    }

    private void scan(String code, BooleanSupplier done) {
        Till.scan(cashier, code);
        Till.waitFor(done);
    }

    private void confirm() {
        Till.latestDialog().findViewById(R.id.splash_dialog_right).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Keys of the number pad: digits, '.', '<' delete, 'x' close, '=' OK. */
    private static void pad(String keys) {
        Dialog dialog = Till.latestDialog();
        // Every pad call checks that a number pad is really the showing dialog, so a missing
        // dialog fails here rather than as a wrong id.
        assertTrue(dialog instanceof PendingVipDialog && dialog.isShowing());
        for (char c : keys.toCharArray()) {
            // 'C' maps to the clear key, in addition to the keys listed above. Any other character
            // is taken as a digit.
            int id = c == '.' ? R.id.btn_point : c == '<' ? R.id.btn_numDel : c == 'x' ? R.id.btn_numClose
                    : c == '=' ? R.id.btn_numOK : c == 'C' ? R.id.btn_numC : DIGITS[c - '0'];
            dialog.findViewById(id).performClick();
        }
        // Idling the main looper runs what the keys posted, so the caller reads the updated cart.
        shadowOf(getMainLooper()).idle();
    }

    /** bt_search_goods_dialog: type a name and a quantity, search, pick a row. */
    private void search(String name, String num, int pick) {
        cashier.findViewById(R.id.bt_search_goods_dialog).performClick();
        Dialog dialog = Till.latestDialog();
        ((EditText) dialog.findViewById(R.id.et_search_key)).setText(name);
        ((EditText) dialog.findViewById(R.id.et_search_num)).setText(num);
        dialog.findViewById(R.id.btn_search).performClick();
        RecyclerView list = dialog.findViewById(R.id.rv_search);
        // The search reply arrives asynchronously, so the helper waits for at least one row before
        // tapping.
        Till.waitFor(() -> list.getAdapter().getItemCount() > 0);
        tap(list, pick);
    }

    private RecyclerView recycler() {
        return cashier.findViewById(R.id.recyclerview);
    }

    private int lines() {
        return recycler().getAdapter().getItemCount();
    }

    private String text(int id) {
        return Till.text(cashier.getWindow().getDecorView(), id);
    }

    private String total() {
        // Rows also hold a tv_goods_price view, so the total is read from the footer that contains
        // tv_goods_number.
        return Till.text((View) cashier.findViewById(R.id.tv_goods_number).getParent(), R.id.tv_goods_price);
    }

    private static void toast(String text) {
        Till.waitFor(() -> text.equals(Till.toast()));
    }

    private static String spoken() {
        // Returns only the latest utterance of the last TextToSpeech instance.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    private static View item(RecyclerView list, int position) {
        // An exact 1200 × 2000 layout makes the RecyclerView bind its view holders. Without it,
        // findViewHolderForAdapterPosition returns null for positions not yet laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1200, 2000);
        // The position must fit on the laid-out area, or no holder is bound and the call throws a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tap(RecyclerView list, int position) {
        item(list, position).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String row(int position, int id) {
        return Till.text(item(recycler(), position), id);
    }
}
