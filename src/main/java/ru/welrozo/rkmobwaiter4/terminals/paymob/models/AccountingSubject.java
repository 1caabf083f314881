package ru.welrozo.rkmobwaiter4.terminals.paymob.models;

import java.io.Serializable;

/**
 * Признак предмета расчета
 */
public enum AccountingSubject implements Serializable {
    /** 1 Товар */
    PRODUCT("1"),
    /** 2 Подакцизный товар*/
    EXCISABLE("2"),
    /** 3 Работа */
    WORK("3"),
    /** 4 Услуга */
    SERVICE("4"),
    /** 5 Ставка азартной игры */
    BET("5"),
    /** 6 Выигрыш азартной игры */
    WIN_BET("6"),
    /** 7 Лотерейный билет*/
    LOTTERY("7"),
    /** 8 Выигрыш лотереи */
    WIN_LOTTERY("8"),
    /** 9 Предоставление РИД */
    GRANTING("9"),
    /** 10 Платеж */
    PREPAYMENT("10"),
    /** 11 Агентское вознаграждение */
    REWARD("11"),
    /** 12 Составной предмет расчета */
    COMPOUND("12"),
    /** 13 Иной предмет расчета */
    OTHER("13");

    /**
     * Each code is the decimal number of the subject, held as a string.
     */
    AccountingSubject(String code){
        this.code = code;
    }

    /**
     * Получить предмет расчета по коду
     * @return предмет расчета
     */
    public static AccountingSubject getByCode(String code){
        // The match is an exact string comparison, so "01" or " 1" will not match "1".
        for(AccountingSubject e: AccountingSubject.values()){
            if(e.getCode().equals(code)){
                return e;
            }
        }
        // An unknown or null code falls back to PRODUCT instead of returning null.
        return PRODUCT;
    }

    private String code;

    public String getCode() {
        return code;
    }
}
