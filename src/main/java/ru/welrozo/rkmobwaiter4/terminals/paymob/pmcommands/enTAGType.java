/*
 * Maps fiscal prop names to the numeric tag codes used in requests, and looks a code back up. The
 * numbers are sent as "tag" in the JSON built by FiscalCheckPMCmd.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands;

/**
 * Теги фискальных реквизитов
 */
public enum enTAGType {
    NONE(0),
    TAXSYSTEM(1055),
    EMAILORPHONE(1008),
    CALCULATIONBASIS(1054),
    CHECKSENDEREMAIL(1117),

    SUBJECT(1059),
    PAYMENTMETHOD(1214),
    PAYMENTSUBJECT(1212),
    PAYMENTSUBJECTNAME(1030),
    MEASUREUNT(1197),
    PRICE(1079),
    QUANTITY(1023),
    NDS(1199),

    COMMENT(3005),
    CASHIER(1021),

    BANK_CARD_NUMBER(40900),
    BANK_CARD_AUT_CODE(40901),
    BANK_CARD_OPERATION_RRN(40902),
    BANK_TERMINAL_ID(40903),
    BANK_CARD_METHOD(40904),
    BANK_CARD_PAYMENT_SYSTEM_TYPE(40905),
    BANK_CARD_ORIGINAL_SUM(40906),
    BANK_CARD_RECEIPT_NUMBER(40907),

    /**
     * END is not used by the builders shown. getEnum can still return it for its own code.
     */
    END(1111111);

    private int _value;
    enTAGType(final int val) {
        _value = val;
    }

    public int getValue() {
        return _value;
    }

    /**
     * Linear search over all values. Any unknown code gives NONE, never null.
     */
    static public enTAGType getEnum(int val) {
        for (enTAGType e : enTAGType.values()) {
            if (e.getValue() == val) {
                return e;
            }
        }
        return NONE;
    }

}
