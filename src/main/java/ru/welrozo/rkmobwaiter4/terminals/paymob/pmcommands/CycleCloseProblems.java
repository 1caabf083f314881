/*
 * Serializable holder for the problem caption text saved after a shift close.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands;

import java.io.Serializable;

public class CycleCloseProblems  implements Serializable {

    public String text;
}
