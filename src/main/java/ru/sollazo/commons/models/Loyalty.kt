package ru.sollazo.commons.models

import java.io.Serializable

/**
 * A loyalty entry of a receipt position; the cashier app fills it.
 */
class Loyalty : Serializable
