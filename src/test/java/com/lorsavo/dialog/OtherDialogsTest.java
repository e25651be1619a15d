/*
 * Opens each small entry dialog on a bare AppCompatActivity, types into et_number, taps tv_sure
 * and checks the toast for bad input, whether the dialog stays open, and the values handed to the
 * listeners. Values from every dialog of a test go into handed, and the order is asserted at the
 * end.
 */
package com.lorsavo.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.chanlaituan.mall.R;
import com.lorsavo.Till;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J40: the small entry dialogs open with their layouts and hand back what is entered. */
@RunWith(RobolectricTestRunner.class)
public class OtherDialogsTest {
    /**
     * A new host per test, built in setUp.
     */
    private AppCompatActivity host;
    /**
     * JUnit builds a new instance per test, so each test starts with an empty list.
     */
    private final List<String> handed = new ArrayList<>();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** Types into et_number and taps tv_sure. */
    private static void confirm(Dialog dialog, String typed) {
        ((EditText) dialog.findViewById(R.id.et_number)).setText(typed);
        // Idling runs posted work, such as toasts and dismissal, before the assertions.
        dialog.findViewById(R.id.tv_sure).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void textDialogsHandBackWhatIsTyped() {
        InputDialog input = new InputDialog(host).setTitle("保存蓝牙地址").setBtnName("保存");
        input.setOnItemClickListener(handed::add).show();
        assertEquals("保存", Till.text(input.getWindow().getDecorView(), R.id.tv_sure));
        // Empty input keeps the dialog open with a toast; the filled one closes it.
        confirm(input, "");
        assertEquals("请输入条形码/助记词/商品名称", Till.toast());
        assertTrue(input.isShowing());
        confirm(input, "AA:BB");
        assertFalse(input.isShowing());

        CheckAdminDialog admin = new CheckAdminDialog(host).setOnItemClickListener(handed::add);
        admin.show();
        confirm(admin, "");
        assertEquals("请输入", Till.toast());
        // A filled entry is handed on; empty input only toasts.
        confirm(admin, "123456");

        // COUPON changes the title and the empty-input toast; the default type titles the dialog
        // for members.
        PendingMemberDialog coupon = new PendingMemberDialog(host).setShowType(PendingMemberDialog.COUPON);
        coupon.setOnItemClickListener(handed::add).show();
        assertEquals("优惠券", Till.text(coupon.getWindow().getDecorView(), R.id.tv_title));
        confirm(coupon, "");
        assertEquals("请输入优惠券", Till.toast());
        PendingMemberDialog member = new PendingMemberDialog(host).setOnItemClickListener(handed::add);
        member.show();
        assertEquals("会员", Till.text(member.getWindow().getDecorView(), R.id.tv_title));
        confirm(member, "13912345678");
        // Only accepted entries reach handed, in the order confirmed.
        assertEquals(List.of("AA:BB", "123456", "13912345678"), handed);
        assertFalse(admin.isShowing() || member.isShowing());
    }

    @Test
    public void quantityAndCashDialogsHandBackNumbers() {
        PendingNumberDialog count = new PendingNumberDialog(host).setOnItemClickListener(handed::add);
        count.show();
        // Two adds and one reduce show 2, so the count starts at 1 (1 + 1 + 1 - 1).
        count.findViewById(R.id.tv_number_add).performClick();
        count.findViewById(R.id.tv_number_add).performClick();
        count.findViewById(R.id.tv_number_reduce).performClick();
        assertEquals("2", Till.text(count.getWindow().getDecorView(), R.id.et_number));
        // The shown count is handed on without typing.
        count.findViewById(R.id.tv_sure).performClick();
        PendingNumberDialog typed = new PendingNumberDialog(host).setOnItemClickListener(handed::add);
        typed.show();
        confirm(typed, "7");

        PendingPayDialog pay = new PendingPayDialog(host).setOnItemClickListener((type, price) -> handed.add(type + ":" + price));
        pay.show();
        // "." opens the check dialog; pressing its positive button brings the amount-error toast
        // instead of a handed value.
        confirm(pay, ".");
        ((AlertDialog) Till.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("金额输入错误", Till.toast());
        // Shown again after the rejected amount.
        pay.show();
        confirm(pay, "12.5");
        AlertDialog check = (AlertDialog) Till.latestDialog();
        // Confirming 12.5 hands on the type and the price joined as CASH_PAY:12.5.
        check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("2", "7", PendingPayDialog.CASH_PAY + ":12.5"), handed);
    }

    @Test
    public void joinVipShowsTheDiscount() {
        // The amount 5 is shown with two decimals, as 5.00.
        JoinVipDialog vip = new JoinVipDialog(host, 5);
        vip.show();
        assertEquals("扫码加入会员立减5.00元", Till.text(vip.getWindow().getDecorView(), R.id.tv_oper_message));
        // Tapping the layout dismisses the dialog.
        vip.findViewById(R.id.rl_layout).performClick();
        assertFalse(vip.isShowing());
    }
}
