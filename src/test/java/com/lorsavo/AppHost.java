package com.lorsavo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.chanlaituan.mall.R;
import com.lorsavo.mts.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import shopserver.ShopServer;

/**
 * The app's start command (README): plays the Android host. It starts the backend stand-in at the
 * address the app's setting names, launches the launcher activity (LoginActivity) with the real
 * BKBApplication and writes a screenshot of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h640dp-land")
public class AppHost {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShopServer server = ShopServer.start("127.0.0.1", Uri.parse(app.getString(R.string.default_base_url)).getPort());
        try {
            Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
            Till.waitFor(() -> true);
            View root = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + screen.getLocalClassName() + " against " + server.url() + "; screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
