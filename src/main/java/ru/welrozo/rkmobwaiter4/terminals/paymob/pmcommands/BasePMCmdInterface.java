/*
 * Result view of a terminal command: success flag, error text, parsed document, slip flag.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands;

public interface BasePMCmdInterface
{
    boolean OK();
    String getErrMessage();
    PMCmdResult getDocument();
    boolean getSlipPrinted();
}
