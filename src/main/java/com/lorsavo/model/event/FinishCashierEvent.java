package com.lorsavo.model.event;

/**
 * 完成接单相关页面。
 */
public class FinishCashierEvent {
}
