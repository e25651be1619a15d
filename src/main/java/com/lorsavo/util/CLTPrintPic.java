package com.lorsavo.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A white canvas of a fixed dot width that images are drawn on, read back as 1-bit raster rows
 * (1 = black dot, most significant bit first) for ESC/POS GS v 0.
 */
public class CLTPrintPic {
    private Bitmap bitmap;
    private Canvas canvas;
    private Paint paint;
    private int width;
    private int length;

    /** width in dots, rounded down to whole bytes. */
    public void initCanvas(int width) {
        this.width = width / 8 * 8;
        this.length = 0;
        newCanvas(this.width);
    }

    public void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
    }

    /** The canvas grows downward to fit the image; parts right of the width are cut off. */
    public void drawImage(float x, float y, Bitmap image) {
        int bottom = (int) Math.ceil(y + image.getHeight());
        if (bottom > bitmap.getHeight()) {
            Bitmap old = bitmap;
            newCanvas(bottom);
            canvas.drawBitmap(old, 0, 0, null);
        }
        canvas.drawBitmap(image, x, y, paint);
        length = Math.max(length, bottom);
    }

    /** getLength() rows of getWidth() / 8 bytes. */
    public byte[] printDraw() {
        int rowBytes = width / 8;
        byte[] data = new byte[rowBytes * length];
        int[] row = new int[width];
        for (int y = 0; y < length; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int c = row[x];
                int grey = (Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11) / 100;
                if (Color.alpha(c) > 127 && grey < 128) {
                    data[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }

    public int getLength() {
        return length;
    }

    public int getWidth() {
        return width;
    }

    private void newCanvas(int height) {
        bitmap = Bitmap.createBitmap(width, Math.max(height, 1), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
    }
}
