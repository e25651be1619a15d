// Working replacement for the printer command library (com.tools.command): the on/off switch its label commands share.
package com.tools.command;

public class EscCommand {
    public enum ENABLE {
        ON
    }
}
