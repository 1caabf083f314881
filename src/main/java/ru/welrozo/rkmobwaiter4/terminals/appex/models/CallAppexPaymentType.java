/*
 * Maps a payment description string to a CallAppexPaymentType by exact match; an empty or
 * unrecognised description falls back to CASH, and a null one throws from the switch.
 */
package ru.welrozo.rkmobwaiter4.terminals.appex.models;

public enum CallAppexPaymentType {
  CASH, CARD, PINPAD, POS, WE_CHAT, ALIPAY;

  public static CallAppexPaymentType fromDescription(String descr) {
    switch (descr) {
      case "Оплата наличными":
        return CASH;
      case "Оплата картой":
        // This card description gives PINPAD, while "Картой онлайн" gives CARD.
        return PINPAD;
      case "Картой онлайн":
        return CARD;
      case "POS терминал":
        return POS;
      case "Оплата WeChat":
        return WE_CHAT;
      case "Оплата AliPay":
        return ALIPAY;
      case "":
        return CASH;
    }
    return CASH;
  }
}
