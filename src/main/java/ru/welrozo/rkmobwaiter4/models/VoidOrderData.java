/*
 * Serializable pair of a visit identifier and an order number.
 */
package ru.welrozo.rkmobwaiter4.models;

import java.io.Serializable;

public class VoidOrderData implements Serializable
{
	public long visit;
    public int order;
}
