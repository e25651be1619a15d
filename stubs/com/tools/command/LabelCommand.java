// Working replacement for the printer command library (com.tools.command): builds TSPL label commands as GB18030 bytes.
package com.tools.command;

import java.nio.charset.Charset;
import java.util.Vector;

/** Each add appends one TSPL line ending in CRLF; getCommand() is the bytes to send. */
public class LabelCommand {
    private static final Charset GB18030 = Charset.forName("GB18030");
    private final Vector<Byte> command = new Vector<>();

    public enum DIRECTION { FORWARD, BACKWARD }

    public enum MIRROR { NORMAL }

    public enum RESPONSE_MODE { ON }

    public enum FONTTYPE {
        SIMPLIFIED_CHINESE("TSS24.BF2");
        final String font;

        FONTTYPE(String font) {
            this.font = font;
        }
    }

    public enum ROTATION {
        ROTATION_0(0);
        final int degrees;

        ROTATION(int degrees) {
            this.degrees = degrees;
        }
    }

    /** Character magnification: MUL_n is n times. */
    public enum FONTMUL { MUL_1, MUL_2, MUL_3 }

    public enum BARCODETYPE {
        CODE128("128");
        final String code;

        BARCODETYPE(String code) {
            this.code = code;
        }
    }

    /** Whether the human-readable line is printed under a bar code. */
    public enum READABEL { DISABLE, EANBEL }

    /** Cash drawer pin: F2 is 0, F5 is 1. */
    public enum FOOT { F2, F5 }

    private void add(String line) {
        for (byte b : (line + "\r\n").getBytes(GB18030)) {
            command.add(b);
        }
    }

    /** Label width and height in mm. */
    public void addSize(int width, int height) {
        add("SIZE " + width + " mm," + height + " mm");
    }

    /** Gap between labels in mm. */
    public void addGap(int gap) {
        add("GAP " + gap + " mm,0 mm");
    }

    public void addDirection(DIRECTION direction, MIRROR mirror) {
        add("DIRECTION " + direction.ordinal() + "," + mirror.ordinal());
    }

    public void addQueryPrinterStatus(RESPONSE_MODE mode) {
        add("SET RESPONSE " + mode);
    }

    public void addReference(int x, int y) {
        add("REFERENCE " + x + "," + y);
    }

    public void addTear(EscCommand.ENABLE enable) {
        add("SET TEAR " + enable);
    }

    public void addCls() {
        add("CLS");
    }

    public void addText(int x, int y, FONTTYPE font, ROTATION rotation, FONTMUL xScale, FONTMUL yScale, String text) {
        add("TEXT " + x + "," + y + ",\"" + font.font + "\"," + rotation.degrees + "," + (xScale.ordinal() + 1)
                + "," + (yScale.ordinal() + 1) + ",\"" + text + "\"");
    }

    public void add1DBarcode(int x, int y, BARCODETYPE type, int height, READABEL readable, ROTATION rotation, String content) {
        add("BARCODE " + x + "," + y + ",\"" + type.code + "\"," + height + "," + readable.ordinal() + ","
                + rotation.degrees + ",2,2,\"" + content + "\"");
    }

    /** Prints sets labels, each copies times. */
    public void addPrint(int sets, int copies) {
        add("PRINT " + sets + "," + copies);
    }

    public void addSound(int level, int interval) {
        add("SOUND " + level + "," + interval);
    }

    public void addCashdrwer(FOOT foot, int onTime, int offTime) {
        add("CASHDRAWER " + foot.ordinal() + "," + onTime + "," + offTime);
    }

    /** Feeds to the start of the next label (calibrates the gap sensor). */
    public void addHome() {
        add("HOME");
    }

    public Vector<Byte> getCommand() {
        return command;
    }
}
