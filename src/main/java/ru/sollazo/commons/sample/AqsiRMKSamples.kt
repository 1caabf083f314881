package ru.sollazo.commons.sample

import ru.sollazo.commons.models.printingModels.FeedPaper
import ru.sollazo.commons.models.printingModels.QrShtrihCodePrintingModel
import ru.sollazo.commons.rmk.PrintCompose

class AqsiRMKSamples {

    /**
     * Receipt layout as a function object. Blocks print in call order: centered text, one fed
     * line, a left/right pair, an enlarged centered word, then a QR code.
     */
    object ReceiptSampleBlock : (PrintCompose) -> Unit {
        override fun invoke(view: PrintCompose) {
            view.center(CenteredTextBlock)
            // The unary plus is resolved with view as receiver, so each item must sit inside
            // with(view).
            with(view) { +FeedPaper(1) }
            with(view) { +("Текст слева" to "Текст справа") }
            view.largeSize(LargeSizeBlock)
            with(view) { +QrShtrihCodePrintingModel("https://example.com") }
        }

        object CenteredTextBlock : (PrintCompose) -> Unit {
            override fun invoke(view: PrintCompose) {
                with(view) { +"Текст по центру" }
            }
        }

        /**
         * Centering is nested inside largeSize, so the word gets both styles.
         */
        object LargeSizeBlock : (PrintCompose) -> Unit {
            override fun invoke(view: PrintCompose) {
                view.center(CenteredWordBlock)
            }

            object CenteredWordBlock : (PrintCompose) -> Unit {
                override fun invoke(view: PrintCompose) {
                    with(view) { +"ЦЕНТР" }
                }
            }
        }
    }
}
