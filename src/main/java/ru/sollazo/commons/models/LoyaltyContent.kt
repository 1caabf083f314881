package ru.sollazo.commons.models

import java.io.Serializable

/**
 * The loyalty part of a receipt; the cashier app fills it.
 */
class LoyaltyContent : Serializable
