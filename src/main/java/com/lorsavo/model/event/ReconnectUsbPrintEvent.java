package com.lorsavo.model.event;

/**
 * usb断开重连事件
 */
public class ReconnectUsbPrintEvent {
}
