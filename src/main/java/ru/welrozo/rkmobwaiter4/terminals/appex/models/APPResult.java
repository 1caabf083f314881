/*
 * Holds a nested result document for one operation: payment entries, a fiscal receipt with its
 * positions, the order, and overall status and total fields. It has no logic, and every field is
 * public and filled from outside. The nested classes are non-static inner classes, so creating one
 * in code needs an enclosing APPResult instance.
 */
package ru.welrozo.rkmobwaiter4.terminals.appex.models;

public class APPResult {

    /**
     * Carries only the receipt number, nested inside data.
     */
    public class term {
        public String recieptNumber;
    }

    public class data {
        public String agencyAddress;
        public String cashier;
        public String comment;
        public String contractorFullName;
        public String contractorINN;
        public String contractorName;
        public String controlNumber;
        public String footer;
        public String header;
        public String operationType;
        public String paymentType;
        public String phone;
        public String position;
        public String supportPhone;
        public term terminal;
    }

    /**
     * Uses a boxed Double, so an absent amount stays null, while price and nds use a primitive
     * double that defaults to 0.
     */
    public class amount {
        public Double amount;
        public String currencyCode;
    }

    public class fiscalData {
        public String cashier;
        public String date;
        public String deviceNumber;
        public String document;
        public String fabricNumberKkt;
        public String fiscalDocument;
        public String fiscalNumber;
        public String fiscalSign;
        public int number;
        public String qrCode;
        public String registrationNumberKkt;
        public String site;
        public String taxSystem;
        public int workingShiftNumber;
    }

    public class price {
        public double amount;
        public String currencyCode;
    }

    public class nds {
        public double amount;
        public String currencyCode;
    }

    /**
     * One receipt or order line. nds and price are nested money objects, and ndsType is plain text
     * rather than the CallAppexNdsType enum.
     */
    public class position {
        public double count;
        public int index;
        public String name;
        public nds nds;
        public String ndsType;
        public price price;
        public String units;
    }

    /**
     * Groups the total, the descriptive data, the fiscal registration details in fiscalData and
     * the lines in positions.
     */
    public class fiscalReceipt {
        public amount amount;
        public String code;
        public data data;
        public String documentName;
        public fiscalData fiscalData;
        public String issueDate;
        public int number;
        public String operationCode;
        public String orderNumber;
        public position[] positions;
        public boolean refunded;
        public int statusCode;
        public String type;
    }

    /**
     * Has no fields, so entries of operations carry no content beyond their count.
     */
    public class operation {
    }

    public class order {
        public double amount;
        public String code;
        public String originalCurrencyCode;
        public String paymentCurrencyCode;
        public position[] positions;
        public String sourceCode;
        public boolean sourceCodeAutoGeneration;
    }

    /**
     * One payment record; its data is kept as a raw string, not parsed into fields.
     */
    public class entry {
        public amount amount;
        public String code;
        public String createdAt;
        public String data;
        public String entryId;
        public String operationCode;
        public String paymentSystemCode;
        public String status;
        public String type;
    }

    /**
     * Plain double totals, separate from the amount objects in entries and fiscalReceipt.
     */
    public double mPayedTotalAmount;
    public double mRefundedTotalAmount;
    public String code;
    public String comment;
    public String createdAt;
    public entry[] entries;
    public String fiscalDataSource;
    public fiscalReceipt fiscalReceipt;
    public boolean isOffline;
    public operation[] operations;
    public order order;
    public String operationId;
    public String status;
    public String tag;
    public String type;
}
