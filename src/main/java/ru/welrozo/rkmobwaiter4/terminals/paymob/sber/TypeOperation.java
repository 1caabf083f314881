/*
 * Maps terminal operation code strings to enum constants, with UNKNOWN as the fallback for any
 * code that matches no constant.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.sber;

public enum TypeOperation {

    UNKNOWN(""),
    CARD_PAYMENT("PAYMENT"),
    REVERSAL("REVERSAL"),
    CARD_REFUND("REFUND");

    private final String code;

    TypeOperation(final String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Compares each constant's code with equals, so a null or unmatched name returns UNKNOWN
     * rather than throwing.
     */
    public static TypeOperation getByCode(final String name) {
        for (final TypeOperation typeOperation : TypeOperation.values()) {
            if (typeOperation.getCode().equals(name)) {
                return typeOperation;
            }
        }

        return TypeOperation.UNKNOWN;
    }

}
