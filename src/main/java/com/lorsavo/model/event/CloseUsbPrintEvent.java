package com.lorsavo.model.event;

/**
 * 关闭打印
 */

public class CloseUsbPrintEvent {

}
