package ru.sollazo.commons.models

import java.io.Serializable

/**
 * A fiscal document as the cashier app hands it back from findFiscalDocument.
 */
class FiscalDocumentTransportModel : Serializable
