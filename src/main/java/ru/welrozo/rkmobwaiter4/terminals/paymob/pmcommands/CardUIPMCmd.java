/*
 * Binds the cardui.json endpoint; the constructor sends no request.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands;

public class CardUIPMCmd extends BasePMCommand {
    public CardUIPMCmd() {
        super("cardui.json");
    }
}
