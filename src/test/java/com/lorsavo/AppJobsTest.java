/*
 * Robolectric checks of app-wide behaviour: the crash handler restarts the app at LoginActivity
 * through ProcessPhoenix, an expired-token reply from ShopServer returns the till to login, and
 * the request handler registered in EasyConfig maps replies to exceptions. The second test signs
 * in against a live ShopServer; the others work on the application alone.
 */
package com.lorsavo;

import android.app.Application;
import android.content.Intent;

import com.hjq.http.EasyConfig;
import com.hjq.http.config.IRequestHandler;
import com.hjq.http.exception.HttpException;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.lorsavo.http.exception.TokenException;
import com.lorsavo.model.LoginOutEntity;
import com.lorsavo.mts.CashierActivity;
import com.lorsavo.mts.LoginActivity;
import com.lorsavo.util.ActivityCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /** J38: an uncaught exception on any thread restarts the app at its launcher screen. */
    @Test
    public void uncaughtExceptionRestartsTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Thrown on a fresh thread so the default uncaught-exception handler runs; join waits
        // until it has finished before the assertions.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crashing.start();
        crashing.join();
        // The restart goes through ProcessPhoenix, whose phoenix_restart_intents extra holds the
        // screens to reopen, the first being LoginActivity.
        Intent phoenix = shadowOf(app).getNextStartedActivity();
        assertEquals(ProcessPhoenix.class.getName(), phoenix.getComponent().getClassName());
        List<Intent> restart = phoenix.getParcelableArrayListExtra("phoenix_restart_intents");
        assertEquals(LoginActivity.class.getName(), restart.get(0).getComponent().getClassName());
    }

    /** J39: a reply saying the login expired closes every screen and opens the login screen. */
    @Test
    public void expiredLoginReturnsToLogin() throws Exception {
        // Port 0 lets the server take any free port.
        ShopServer server = ShopServer.start("127.0.0.1", 0);
        try {
            CashierActivity cashier = Till.signIn(server);
            // Replaces the signed-in token, so the next request carries one the server should
            // reject.
            EasyConfig.getInstance().addHeader("X-Nideshop-Token", "expired");
            // A scan sends a request, which meets the expired token.
            Till.scan(cashier, "USER2");
            Intent next = Till.nextStarted(cashier, LoginActivity.class);
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("当前登录过期,请重新登录", Till.toast());
            // Both asserts show every screen closed, including the cashier, with none left in
            // ActivityCollector.
            assertTrue(cashier.isFinishing());
            assertNull(ActivityCollector.getCurrentActivity());
        } finally {
            server.stop();
        }
    }

    /** The app's reply handler: errno 401 becomes TokenException with the server's text; an HTTP error fails. */
    @Test
    public void replyHandlerRules() throws Exception {
        // Calls the handler directly with hand-made OkHttp responses, no server needed.
        IRequestHandler handler = EasyConfig.getInstance().getHandler();
        try {
            // HTTP 200 still fails: errno 401 in the body becomes a TokenException carrying
            // errmsg.
            handler.requestSucceed(reply(200, "{\"errno\":401,\"errmsg\":\"expired\"}"), LoginOutEntity.class);
            fail();
        } catch (TokenException e) {
            assertEquals("expired", e.getMessage());
        }
        try {
            // A non-2xx status becomes an HttpException whose message names the code.
            handler.requestSucceed(reply(404, "not found: /x"), LoginOutEntity.class);
            fail();
        } catch (HttpException e) {
            assertTrue(e.getMessage().contains("404"));
        }
    }

    private static Response reply(int code, String body) {
        // OkHttp's builder needs a request, protocol, code and message.
        return new Response.Builder().request(new Request.Builder().url("http://127.0.0.1/x").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("")
                .body(ResponseBody.create(MediaType.get("application/json"), body)).build();
    }
}
