/*
 * A BigDecimal amount paired with its currency code, with no logic.
 */
package ru.welrozo.rkmobwaiter4.terminals.appex.models;

import java.io.Serializable;
import java.math.BigDecimal;

public class CallAppexMoney implements Serializable {

    public BigDecimal amount;
    public String currencyCode;

}
