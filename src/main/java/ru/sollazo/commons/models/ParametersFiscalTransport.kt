/*
 * Holds one mutable set of cashier, organization, settlement, tax and mode settings, plus a nested
 * AdditionalFiscalParameters object, as a single data object.
 */
package ru.sollazo.commons.models

/**
 * Callers must supply every String field without a default, plus additionalParams; all others may
 * be omitted. Most flags are nullable, so null stays distinct from the default false. Data-class
 * equality and copy cover every field, including additionalParams.
 */
data class ParametersFiscalTransport(
	var CashierName: String,
	var CashierVATIN: String,
	var KKTNumber: String,
	var OrganizationName: String,
	var VATIN: String,
	var AddressSettle: String,
	var PlaceSettle: String,
	var TaxVariant: String,
	var OfflineMode: Boolean? = false,
	var DataEncryption: Boolean? = false,
	var ServiceSign: Boolean? = false,
	var SaleExcisableGoods: Boolean? = false,
	var SignOfGambling: Boolean? = false,
	var SignOfLottery: Boolean? = false,
	var SignOfAgent: String? = "0",
	var BSOSing: Boolean? = false,
	var CalcOnlineSign: Boolean? = false,
	var PrinterAutomatic : Boolean? = false,
	var AutomaticMode: Boolean? = false ,   //касса используется для установки в автоматических устройствах
	var AutomaticNumber: String? = "",
	var ReasonCode: Int? = 0,
	var InfoChangesReasonsCodes: String? = "",
	var OFDOrganizationName: String,
	var OFDVATIN: String,
	var FNSWebSite: String = "www.nalog.ru",
	var SenderEmail: String,
	var additionalParams: AdditionalFiscalParameters,
	var travelingTrade: Boolean = false
)
