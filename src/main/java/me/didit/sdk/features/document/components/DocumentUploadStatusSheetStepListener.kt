package me.didit.sdk.features.document.components

import me.didit.sdk.models.session.SessionCurrentStep

/** Default step callback of the document upload status sheet; does nothing. */
private object DocumentUploadStatusSheetStepListener : (SessionCurrentStep) -> Unit {
    /**
     * Every step is ignored; the object serves only as a default function value.
     */
    override fun invoke(step: SessionCurrentStep) {
        // No-op
    }
}
