/*
 * Serializable holder of a fiscal document result, with helpers that turn its fields into display
 * text. toString joins fp and documentIndex, so fp 123 with index 7 gives '123 (7)'. getTime shows
 * time as hours and minutes, getAmount shows amount with two decimals, and getType maps type 1 to
 * 4 to Russian operation names.
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi.models;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class aQsiResultDoc implements Serializable
{
    public aQsiResultDoc()
    {
    }

    public aQsiResultDoc(String fp, String documentIndex)
    {
        this.fp = fp;
        this.documentIndex = documentIndex;
    }

    public String id;
    public Date time;
    public String calculationAddress;
    public String deviceRN;
    public String deviceSN;
    public String companyName;
    public String calculationPlace;
    public String companyINN;
    public Integer operationMode;
    public String fsNumber;
    public String orderId;
    public Double change;
    public String documentIndex;
    public String shiftId;
    public Double amount;
    public Integer fiscalizationStatus;
    public Integer operationNumber;
    public String fiscalizationError;
    public String cashierId;
    public String fp;
    public String returnCheckId;
    public String shiftNumber;
    public String ofdInn;
    public String ofdWebsite;
    public String fnsWebsite;
    public String ofdName;
    public int type;
    public Date processedAt;
    public String callbackUrl;
    public Integer documentNumber;

    @Override
    public String toString()
    {
        return fp + " (" + documentIndex + ")";
    }

    public String getTime()
    {
        // time must be set, since SimpleDateFormat.format throws on null. The pattern is a 24-hour
        // clock, e.g. 14:05.
        return new SimpleDateFormat("HH:mm").format(time);
    }

    public String getDocumentNumber()
    {
        // A null documentNumber gives the text 'null', because String.valueOf(Object) is used.
        return String.valueOf(documentNumber);
    }

    public String getAmount()
    {
        // Shows at least one integer digit and exactly two decimals in the default locale's style:
        // 5.5 becomes 5.50, and 0.125 becomes 0.12 under DecimalFormat's default half-even
        // rounding.
        return new DecimalFormat("#0.00").format(amount);
    }

    public String getType()
    {
        // Any type outside 1 to 4, including the default 0, gives an empty string.
        switch (type)
        {
            case 1:
                return "Приход";
            case 2:
                return "Возврат прихода";
            case 3:
                return "Расход";
            case 4:
                return "Возврат расхода";
            default:
                return "";
        }
    }



}
