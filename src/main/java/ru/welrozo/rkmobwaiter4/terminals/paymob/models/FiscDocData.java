/*
 * Numeric codes for fiscal document fields, each held in an int-backed enum: payment subject,
 * payment method, tax system, document type and money type. getValue gives the numeric code, and
 * getEnum maps a code back by a linear scan of values(), returning the first constant whose code
 * matches. Codes not listed fall back to NONE, except in enTaxSystemType, which falls back to
 * COMMON.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.models;

public class FiscDocData {

    /**
     * Payment subject codes run from 0 to 13 without gaps, so getEnum(14) or a negative code
     * yields NONE.
     */
    public enum enPaymentSubjectType{
        NONE(0),
        GOODS(1),
        EXCISEGOODS(2),
        JOBS(3),
        SERVICES(4),
        GAMES1(5),
        GAMES2(6),
        GAMES3(7),
        GAMES4(8),
        INTELRIGHTS(9),
        ADVANCE(10),
        COMISSIONS(11),
        SUBJ12(12),
        SUBJ13(13);

        private int _value;
        enPaymentSubjectType(final int Value) { _value = Value;}
        public int getValue() { return _value; }
        public static enPaymentSubjectType getEnum(final int Value) {
            for(enPaymentSubjectType e: values()){
                if(e.getValue() == Value)
                    return e;
            }
            return NONE;
        }
    }
    /**
     * Payment method codes run from 0 to 7; a code such as 8 maps to NONE.
     */
    public enum enPaymentMethodType{
        NONE(0),
        FULLPREPAY(1),         // Предоплата 100%
        PARCIALPREPAY(2),    // Предоплата
        ADVANCE(3),                // Аванс
        FULLPAYMENT(4),        // Полный расчет
        PARCIALPAYMENT(5),   // Частичный расчет и кредит
        GOODS2CREDIT(6),       // Передача в кредит
        CREDITPAYOFF(7);       // Оплата кредита

        private int _value;
        enPaymentMethodType(final int Value) { _value = Value;}
        public int getValue() { return _value; }
        public static enPaymentMethodType getEnum(final int Value) {
            for(enPaymentMethodType e: values()){
                if(e.getValue() == Value)
                    return e;
            }
            return NONE;
        }
    }
    /**
     * Tax system codes are single bits (1, 2, 4 up to 32), and getEnum matches only exact values.
     * getEnum(0) gives NONE, while a combined mask such as 3 (1|2) is not split and comes back as
     * COMMON.
     */
    public enum enTaxSystemType{
        NONE(0),
        COMMON(1),             // Общая
        SIMPLIFIEDINCOME(2),                 // Упрощенная доход
        SIMPLIFIEDINCOMEMINUSEXPENSE(4),     // Упрощенная доход минус расход
        UNIFIEDTAXONIMPUTEDINCOME(8),        // Единый налог на вмененный доход
        UNIFORMAGRICULTURALTAX(16),          // Единый сельскохозяйственный налог
        PATENTTAX(32);                       // Патентная система налогообложения

        private int _value;
        enTaxSystemType(final int Value) { _value = Value;}
        public int getValue() { return _value; }
        public static enTaxSystemType getEnum(final int Value) {
            for(enTaxSystemType e: values()){
                if(e.getValue() == Value)
                    return e;
            }
            return COMMON;
        }
    }
    /**
     * Document type codes are sparse (0, 1, 2, 4, 5, 7, 9), so the gaps 3, 6 and 8 map to NONE.
     */
    public enum enDocType{
        NONE(0),
        SALE(1),                 // Сатиш
        SALERETURN(2),                 // Сатиш  -- возврат
        PURCHASE(4),                 // Приход
        PURCHASERETURN(5),                 // Приход  -- возврат
        RECEIPTCORRECTION(7),          // коррекция по чеку
        FLOWCORRECTION(9);                 // коррекция по доходу (расходу)

        private int _value;
        enDocType(final int Value) { _value = Value;}
        public int getValue() { return _value; }
        public static enDocType getEnum(final int Value) {
            for(enDocType e: values()){
                if(e.getValue() == Value)
                    return e;
            }
            return NONE;
        }
    }

    /**
     * Money type codes are 0 to 5 plus 50 for PAYMOBCARD; anything else, for example 6, maps to
     * NONE.
     */
    public enum enMoneyType{
        NONE(0),
        CASH(1),                 // Наличные
        CARD(2),                 // Картой
        PREPAY(3),               // Предоплата
        POSTPAY(4),              // Постоплата
        COUNTERPROVISION(5),     // Встречное представление
        PAYMOBCARD(50);          // Карта СKP

        private int _value;
        enMoneyType(final int Value) { _value = Value;}
        public int getValue() { return _value; }
        public static enMoneyType getEnum(final int Value) {
            for(enMoneyType e: values()){
                if(e.getValue() == Value)
                    return e;
            }
            return NONE;
        }
    }
}
