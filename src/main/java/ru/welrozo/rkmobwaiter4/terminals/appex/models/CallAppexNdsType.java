/*
 * Maps VAT descriptions or rate strings to the tax types used for the terminal. Any text not
 * matched, including "", gives unspecified.
 */
package ru.welrozo.rkmobwaiter4.terminals.appex.models;

public enum CallAppexNdsType {

    unspecified,
    p20,
    p10,
    p0,
    none,
    p20_120,    // по ставке 20/120
    p10_110; // по ставке 10/110

    /**
     * Expects full labels such as "НДС 20%". A null argument throws, as a switch on a null String
     * does.
     */
    public static CallAppexNdsType fromDescription(String ndsDescription) {
        CallAppexNdsType checkVat;
        switch (ndsDescription) {
            case "НДС 20%": checkVat = p20;
                break;
            case "НДС 20/120": checkVat = p20_120;
                break;
            case "НДС 10%": checkVat = p10;
                break;
            case "НДС 10/110": checkVat = p10_110;
                break;
            case "НДС 0%": checkVat = p0;
                break;
            case "Без НДС": checkVat = none;
                break;
            case "": default:
                checkVat = unspecified;
        }

        return checkVat;
    }

    /**
     * Takes only the rate part, so "20" gives p20, which matches what
     * AppexDataController.getTaxRate returns for non-empty input. "Без НДС" is accepted by both
     * methods.
     */
    public static CallAppexNdsType fromRate(String ndsRate) {
        CallAppexNdsType checkVat;

        switch (ndsRate) {
            case "20/120": checkVat = p20_120;
                break;
            case "10/110": checkVat = p10_110;
                break;
            case "20": checkVat = p20;
                break;
            case "10": checkVat = p10;
                break;
            case "0": checkVat = p0;
                break;
            case "Без НДС": checkVat = none;
                break;
            case "": default:
                checkVat = unspecified;
        }

        return checkVat;
    }
}
