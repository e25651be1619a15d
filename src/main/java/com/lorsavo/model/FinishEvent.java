/*
 * Empty class; an instance carries no data beyond its type.
 */
package com.lorsavo.model;

public class FinishEvent {
}
