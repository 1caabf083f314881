/*
 * A print model whose only own state is a mutable feedLines count.
 */
package ru.sollazo.commons.models.printingModels

class FeedPaper(var feedLines: Int)
    : BasePrintingModel()
