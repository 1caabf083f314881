/*
 * Builds a fiscal receipt (sale or return) for an order as one JSON request, prints a header slip
 * first, and posts the request to fiscalcheck.json. The constructor does all of the work. It
 * prints the header, turns the order's sequence number into footer text, builds the body with
 * getCmdJSON, and then either parses the reply into _res or stores and logs the raw reply as the
 * error. The getStr helpers each write one tag object, and getStr(tag) together with getStrTAGEnd
 * wraps a nested list of props for one receipt line.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ru.welrozo.rkmobwaiter4.models.BaseLogItem;
import ru.welrozo.rkmobwaiter4.models.LocalLog;
import ru.welrozo.rkmobwaiter4.models.LogItem;
import ru.welrozo.rkmobwaiter4.models.LoginInfo;
import ru.welrozo.rkmobwaiter4.net.RemoteLog;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.AccountingSubject;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.FiscDocData;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.PMOrder;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.PMOrderItem;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.TaxRate;

import static ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.enTAGType.*;

/**
 * Фискальный кассовый документ. POST запрос
 */
public class FiscalCheckPMCmd extends FiscalBasePMCmd {

    /**
     * Request session id in epoch milliseconds. It stays 0 until getCmdJSON first runs, and it is
     * reused if getCmdJSON is called again on the same instance.
     */
    private long _sessionId = 0;

    public FiscalCheckPMCmd(PMOrder order, FiscalCheckParameters params, String header, boolean isReturn) {
        super("fiscalcheck.json", order);
        // printSlip's returned text becomes the document header. getCmdJSON Base64-encodes it and
        // only includes it when it is non-empty.
        String sessionId = printSlip(header);
        String strSeqNum = "";
        // Returns get no footer. A sequence number of "0" counts as none, and a non-empty one is
        // split by makeSeqNum and joined back into a single footer string.
        if (!isReturn ) {
            strSeqNum = _order.getSeqNum();
            if (strSeqNum.equals("0")) {
                strSeqNum ="";
            }
            if (strSeqNum.length() > 0) {
                ArrayList<String> seq = makeSeqNum(strSeqNum);
                StringBuffer sb = new StringBuffer();
                for (String s : seq) {
                    sb.append(s);
                }
                strSeqNum = sb.toString();
            }
        }
        
        // Remote logging runs on its own thread, so the POST does not wait for it.
        new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.PM_HTTP_CALL, "fiscalcheck"))).start();
        String res = callPOST(getCmdJSON(params, isReturn, sessionId, strSeqNum));
        new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.PM_HTTP_CALL, "fiscalcheck:finished"))).start();

        // OK() reports the outcome of the callPOST above. On failure the raw reply becomes
        // errMessage and is logged both locally and remotely, and _res is not set here.
        if (OK()) {
            _res = new PMCmdResult(res);
        } else {
            errMessage = res;
            LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, errMessage, "FiscalCheckPMCmd");

            new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.PM_HTTP_NOTSEND, res))).start();
        }
    }

    /**
     * Код ставки НДС для кассы
     */
    private int tax2int(TaxRate tax) {
        switch (tax) {
            case WithoutTax:
                return 6;
            case Tax_0:
                return 5;
            case Tax_10:
                return 2;
            case Tax_18:
                return 1;
            case Tax_10_110:
                return 4;
            case Tax_18_118:
                return 3;
            case Tax_20:
                return 1;
            default:
                return 0;

        }
    }

    /**
     * String values are placed between quotes as given, so callers escape them first (escapeJson)
     * where needed.
     */
    private static String getStr(enTAGType tag, String value, String printable) {
        return "{\"tag\":" + tag.getValue() + ",\"value\":\"" + value + "\",\"printable\":\"" + printable + "\"}";
    }

    private static String getStr(enTAGType tag, String value) {
        return "{\"tag\":" + tag.getValue() + ",\"value\":\"" + value + "\"}";
    }

    private static String getStr(enTAGType tag, int value) {
        return "{\"tag\":" + tag.getValue() + ",\"value\":" + value + "}";
    }

    private static String getStr(enTAGType tag, long value) {
        return "{\"tag\":" + tag.getValue() + ",\"value\":" + value + "}";
    }

    /**
     * Opens a nested tag whose children follow as a "fiscprops" array. It must be closed by
     * getStrTAGEnd, which writes "]}".
     */
    private static String getStr(enTAGType tag) {
        return "{\"tag\":" + tag.getValue() + ",\"fiscprops\":[";
    }

    private static String getStrTAGEnd() {
        return "]}";
    }

    /**
     * Returns the full request body. Layout: document{header?, footer?, sessionId, print, bank
     * fields?, data{moneyType, type, sum, fiscprops[...]}, protocol, version}.
     */
    private String getCmdJSON(FiscalCheckParameters params, boolean isReturn, String sessionId, String seqNum) {
        // For example, a call made at epoch time 1700000000000 ms sends
        // "sessionId":"1700000000000".
        if (_sessionId == 0) {
            _sessionId = (new Date()).getTime();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"document\":{");
        if (sessionId != null && sessionId.length() > 0) {
            String base64Hdr = Base64.encodeToString(sessionId.getBytes(), Base64.NO_WRAP);
            sb.append("\"header\":{\"plain\":\"");
            sb.append(base64Hdr);
            sb.append("\"},");
        }
        if (seqNum != null && seqNum.length() > 0) {
            String base64Hdr = Base64.encodeToString(seqNum.getBytes(), Base64.NO_WRAP);
            sb.append("\"footer\":{\"plain\":\"");
            sb.append(base64Hdr);
            sb.append("\"},");
        }

        sb.append("\"sessionId\":").append("\"").append(_sessionId).append("\", ");
        sb.append("\"print\": 1,");

        // Если по банковской карте то данные банка
        if (params.vtbCard== true && params.payType == FiscDocData.enMoneyType.CARD) {
            if (params.bankLogin != null && params.bankLogin.length() > 0 && params.bankPassword != null && params.bankPassword.length() > 0) {
                sb.append("\"bankLogin\":\"").append(params.bankLogin).append("\", ");
                sb.append("\"bankPassword\":\"").append(params.bankPassword).append("\",");
            }
            sb.append("\"bankClientApp\":\"ignore\",");
        }

        sb.append("\"data\": {");

        // Without the terminal, moneyType comes from payType, and type is docType for a sale or 2
        // for a return. With the terminal, moneyType is fixed at 50 and type is 1 for a sale or 2
        // for a return.
        if (params.vtbCard == false) {
            if (isReturn == false) {
                sb.append("\"moneyType\": ").append(String.valueOf(params.payType.getValue()));
                sb.append(",\"type\":").append(String.valueOf(params.docType.getValue()));
                sb.append(",");
            } else {
                sb.append("\"moneyType\": ").append(String.valueOf(params.payType.getValue()));
                sb.append(",\"type\":").append(String.valueOf(2)); //Возврат прихода
                sb.append(",");
            }
        } else {
            // Отработка построения запроса чека по терминалу
            if (isReturn == true) {
                sb.append("\"moneyType\":50,\"type\":2,");
            } else {
                sb.append("\"moneyType\":50,\"type\":1,");
            }
        }

        // Without the terminal, cashSum is sent only for a cash payment with a positive sum. With
        // the terminal, any positive cashSum is sent. Every other case sends 0.
        if (params.vtbCard == false) {
            if (params.payType == FiscDocData.enMoneyType.CASH && params.cashSum > 0) {
                sb.append("\"sum\":").append(params.cashSum);
                sb.append(",");
            } else {
                sb.append("\"sum\":0,");
            }
        } else {
            if (params.cashSum > 0) {
                sb.append("\"sum\":").append(params.cashSum);
                sb.append(",");
            } else {
                sb.append("\"sum\":0,");
            }
        }

        sb.append("\"fiscprops\": [");

        // The RRN of the original bank operation is attached only to terminal returns, and only
        // when it is non-empty.
        if (params.vtbCard == true && isReturn == true) {
            if (params.rrn != null && params.rrn.length() > 0) {
                sb.append(getStr(enTAGType.BANK_CARD_OPERATION_RRN, params.rrn)).append(",");
            }
        }

        // FISCAL_PROPERTIES
        sb.append(getStr(TAXSYSTEM, String.valueOf(params.taxSystem.getValue()))).append(",");
        if (params.email != null && params.email.length() > 0) {
            sb.append(getStr(EMAILORPHONE, escapeJson(params.email))).append(",");
        }

        // Calculation basis is 1 for a sale and 2 for a return, matching the document type chosen
        // above.
        if (isReturn) {
            sb.append(getStr(CALCULATIONBASIS, 2)).append(",");
        } else {
            sb.append(getStr(CALCULATIONBASIS, 1)).append(",");
        }

        if (params.checksenderemail != null) {
            sb.append(getStr(enTAGType.CHECKSENDEREMAIL, escapeJson(params.checksenderemail))).append(",");
        }

        // The order's own phone or email is written with the literal tag 1008. That is the same
        // number as EMAILORPHONE, so both this value and params.email can appear.
        if (_order.getPhoneEmail() != null && _order.getPhoneEmail().length() > 0) {
            sb.append("{\"tag\":1008,\"value\":\"").append(escapeJson(_order.getPhoneEmail())).append("\"},");
        }

        // CHECK_ITEMS
        boolean bFirst = false;
        LoginInfo li = LoginInfo.getInstance();
        // Uses the logged-in waiter's name as cashier and falls back to a fixed label when there
        // is no name.
        if (li != null && li.waiter != null && li.waiter.name != null && li.waiter.name.length() > 0) {
            sb.append(getStr(CASHIER, escapeJson(li.waiter.name))).append(",");
        } else {
            sb.append( getStr(CASHIER, "RK7 кассир")).append(",");
        }


        // Only PRODUCT items become receipt lines. Every other subject is skipped.
        for (PMOrderItem ci : _order.Items) {
            if (ci.subject != AccountingSubject.PRODUCT) {
                continue;
            }
            if (bFirst) {
                sb.append(",");
            } else {
                bFirst = true;
            }

            sb.append(getStr(SUBJECT));

            sb.append(getStr(PAYMENTMETHOD, params.paymentmethod.getValue())).append(",");

            sb.append(getStr(PAYMENTSUBJECT, params.paymentSubjectType.getValue())).append(",");

            // Net effect for a double quote: Pie "X" becomes Pie \"X\", so the quotes do not end
            // the JSON string.
            String name = ci.name.replace("\"", "&quot;").replace("&amp;", "&").replace("&quot;", "\\\"").replace("'", "&apos;").replace("&amp;", "&").replace("&apos;", "\\'");
            sb.append(getStr(PAYMENTSUBJECTNAME, name)).append(",");

            // exponent picks both the unit label and the number of quantity decimals: 0 means
            // pieces, 1 means portions, 3 means kilograms. Any other value falls back to pieces
            // and resets ci.exponent to 0 on the item itself.
            if (ci.exponent == 0) {
                sb.append(getStr(enTAGType.MEASUREUNT, "шт.")).append(",");
            } else if (ci.exponent == 1) {
                sb.append(getStr(enTAGType.MEASUREUNT, "порц.")).append(",");
            } else if (ci.exponent == 3) {
                sb.append(getStr(enTAGType.MEASUREUNT, "кг.")).append(",");
            } else {
                sb.append(getStr(enTAGType.MEASUREUNT, "шт.")).append(",");
                ci.exponent = 0;
            }
            // Quantity is held in thousandths. Example: quantity 2000, price 150, amount 300 gives
            // dPrc 2, and 150*2 equals 300, so the price is sent as is. With quantity 1500 and
            // amount 225, dPrc rounds to 2 and 300 does not match 225, so the price sent is
            // round(225/1.5) = 150.
            long dPrc = Math.round((float)ci.quantity /1000.0);
            if (ci.amount == ci.price * dPrc) {
                sb.append(getStr(PRICE, ci.price)).append(",");
            } else {
                sb.append(getStr(PRICE, Math.round((float) ci.amount / ((float)ci.quantity/1000.0)))).append(",");
            }

            // Quantity is printed with exponent decimals in US format. For example, exponent 3 and
            // quantity 250 give "0.250".
            sb.append(getStr(QUANTITY, String.format(Locale.US, "%." + ci.exponent + "f", (float)ci.quantity/1000.0))).append(",");
            if (ci.comment.length() > 0) {
                sb.append(getStr(COMMENT, "доп.: " + escapeJson(ci.comment))).append(",");
            }
            // NDS is the last prop of the item and has no comma before getStrTAGEnd closes it.
            sb.append(getStr(NDS, tax2int(ci.taxRate)));
            sb.append(getStrTAGEnd());
        }

        // Closes the fiscprops array and data. protocol and version then go inside document, and
        // the final "}}" closes document and the root.
        sb.append("]");
        sb.append("}");
        sb.append(",\"protocol\": 1");
        sb.append(",\"version\": \"1.0\"");
        sb.append("}}");

        return sb.toString();
    }

    /**
     * Request options with defaults: cash, sale, common tax system, full payment, services, no
     * terminal. Callers override fields before passing it in.
     */
    public static class FiscalCheckParameters {
        public FiscDocData.enMoneyType payType = FiscDocData.enMoneyType.CASH;
        public int cashSum = 0;
        public FiscDocData.enDocType docType = FiscDocData.enDocType.SALE;
        public FiscDocData.enTaxSystemType taxSystem = FiscDocData.enTaxSystemType.COMMON;
        public String email = null;
        public String checksenderemail = null;

        public FiscDocData.enPaymentMethodType paymentmethod = FiscDocData.enPaymentMethodType.FULLPAYMENT;
        public FiscDocData.enPaymentSubjectType paymentSubjectType = FiscDocData.enPaymentSubjectType.SERVICES;

        public boolean vtbCard = false;
        public String bankLogin = "bank.user@mail.example";
        public String bankPassword = "BANK_PASSWORD";
        public String rrn = "";
    }
}
