/*
 * Serializable pair of start and current check numbers, both zero until set.
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi.models;

import java.io.Serializable;

public class FNCheckNumbers implements Serializable
{
    public int start = 0;
    public int current = 0;
}
