/*
 * Empty Serializable class; subclasses become serializable by extending it.
 */
package com.lorsavo.model;

import java.io.Serializable;

public class BaseInEntity implements Serializable {
}
