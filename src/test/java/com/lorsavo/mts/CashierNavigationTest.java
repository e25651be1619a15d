/*
 * Signs in to a local ShopServer and checks two cashier buttons. Clearing the cache deletes
 * everything in the cache directory, nested folders included, and returns to LoginActivity;
 * switching account also returns there. Both buttons finish the cashier, so the second check signs
 * in again.
 */
package com.lorsavo.mts;

import com.chanlaituan.mall.R;
import com.lorsavo.Till;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J24: the cashier's housekeeping buttons (the screens its other buttons open are each job's start). */
@RunWith(RobolectricTestRunner.class)
public class CashierNavigationTest {
    private ShopServer server;

    @Before
    public void setUp() throws IOException {
        server = ShopServer.start("127.0.0.1", 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void clearCacheEmptiesTheCacheAndSwitchAccountGoesBackToLogin() throws IOException {
        CashierActivity cashier = Till.signIn(server);
        File cached = new File(cashier.getCacheDir(), "old.jpg");
        assertTrue(cached.createNewFile());
        // A file nested under clt means the count of zero below also proves that the subfolder
        // itself was removed.
        File download = new File(cashier.getCacheDir(), "clt/update.apk");
        assertTrue(download.getParentFile().mkdirs() && download.createNewFile());
        cashier.findViewById(R.id.btn_clear_cache).performClick();
        assertEquals(0, cashier.getCacheDir().list().length);
        Till.nextStarted(cashier, LoginActivity.class);
        assertTrue(cashier.isFinishing());

        CashierActivity next = Till.signIn(server);
        next.findViewById(R.id.btn_switch_account).performClick();
        Till.nextStarted(next, LoginActivity.class);
        assertTrue(next.isFinishing());
    }
}
