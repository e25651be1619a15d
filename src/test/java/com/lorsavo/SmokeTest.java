package com.lorsavo;

import com.lorsavo.mts.CashierActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shopserver.ShopServer;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void signsIn() throws Exception {
        ShopServer server = ShopServer.start("127.0.0.1", 0);
        CashierActivity cashier = Till.signIn(server);
        assertNotNull(cashier);
        server.stop();
    }
}
