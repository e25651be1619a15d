package com.lorsavo.print;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Label layout: size and gap in mm, positions in printer dots, font sizes as seek bar steps.
 * Stored as "name=value;..." (toString) and read back with toInteger.
 */
public class PrintSet {
    public int et_setting_width = 40;
    public int et_setting_height = 30;
    public int et_setting_interval = 2;
    public int et_setting_gn_x = 10;
    public int et_setting_gn_y = 30;
    public int et_setting_unit_x = 230;
    public int et_setting_unit_y = 30;
    public int et_setting_yj_x = 10;
    public int et_setting_yj_y = 85;
    public int et_setting_hy_x = 150;
    public int et_setting_hy_y = 80;
    public int et_setting_bar_x = 10;
    public int et_setting_bar_y = 160;
    public int et_setting_bar_h = 50;
    public int et_setting_sn_x = 10;
    public int et_setting_sn_y = 5;
    public int sb_setting_gn_size = 1;
    public int sb_setting_unit_size = 1;
    public int sb_setting_yj_seize = 1;
    public int sb_setting_hy_size = 1;

    /** Sets the fields named in a stored form; unknown names and bad numbers are skipped. */
    public void toInteger(String stored) {
        for (String pair : stored.split(";")) {
            String[] kv = pair.split("=", 2);
            try {
                getClass().getField(kv[0].trim()).setInt(this, Integer.parseInt(kv[1].trim()));
            } catch (Exception ignored) {
                // keeps the current value
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Field f : getClass().getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                try {
                    sb.append(f.getName()).append('=').append(f.getInt(this)).append(';');
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return sb.toString();
    }
}
