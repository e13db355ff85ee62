package me.didit.sdk.core.state

import android.util.Log
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * Singleton state for tracking feature completion.
 *
 * This tracks how many times each feature type has been started/completed
 * to determine whether a transition screen should be shown before a repeated feature.
 */
internal object FeatureTrackingState {

    /**
     * Counts are keyed by feature type, not by step, so different steps of one type share a single
     * count.
     */
    private val completedCounts = mutableMapOf<String, Int>()
    private val startedCounts = mutableMapOf<String, Int>()
    /**
     * Keys are "<featureType>_<instance>", e.g. "document_2", so each repeat of a feature is
     * acknowledged separately.
     */
    private val transitionAcknowledged = mutableMapOf<String, Boolean>()

    /**
     * Features that should show a transition screen before repeating.
     */
    private val featuresWithTransitionScreen = setOf(
        "document",
        "proofOfAddress"
    )

    /**
     * Returns the feature type identifier for a given step.
     */
    fun getFeatureType(step: SessionCurrentStep): String = when (step) {
        // Front and back capture count as the same "document" feature, so a back side completed
        // after a front bumps the same counter.
        SessionCurrentStep.OCR, SessionCurrentStep.OCR_BACK -> "document"
        SessionCurrentStep.LIVENESS, SessionCurrentStep.FACE,
        SessionCurrentStep.FACE_MATCH, SessionCurrentStep.AGE_ESTIMATION -> "face"
        SessionCurrentStep.PHONE, SessionCurrentStep.PHONE_VERIFICATION -> "phone"
        SessionCurrentStep.EMAIL, SessionCurrentStep.EMAIL_VERIFICATION -> "email"
        SessionCurrentStep.PROOF_OF_ADDRESS -> "proofOfAddress"
        SessionCurrentStep.DOCUMENT_AI -> "documentAi"
        SessionCurrentStep.QUESTIONNAIRE -> "questionnaire"
        SessionCurrentStep.NFC -> "nfc"
        SessionCurrentStep.KYB_REGISTRY, SessionCurrentStep.KYB_COMPANY_AML -> "kybRegistry"
        SessionCurrentStep.KYB_DOCUMENTS -> "kybDocuments"
        SessionCurrentStep.KYB_KEY_PEOPLE -> "kybKeyPeople"
        // These steps all collapse to "unknown". It is not in featuresWithTransitionScreen, so
        // they never get a transition screen.
        SessionCurrentStep.AML, SessionCurrentStep.DATABASE_VALIDATION,
        SessionCurrentStep.IP_ANALYSIS, SessionCurrentStep.FINISHED,
        SessionCurrentStep.UNKNOWN -> "unknown"
    }

    /** Marks that a feature of this type has been started. */
    fun incrementStarted(step: SessionCurrentStep) {
        val featureType = getFeatureType(step)
        startedCounts[featureType] = (startedCounts[featureType] ?: 0) + 1
        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "[FeatureTracking] Started $featureType: count=${startedCounts[featureType]}")
        }
    }

    /** Marks that a feature of this type has been completed. */
    fun incrementCompleted(step: SessionCurrentStep) {
        val featureType = getFeatureType(step)
        completedCounts[featureType] = (completedCounts[featureType] ?: 0) + 1
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[FeatureTracking] Completed $featureType: count=${completedCounts[featureType]}")
        }
    }

    /** Returns number of times a feature type has been completed. */
    fun getCompletedCount(step: SessionCurrentStep): Int {
        val featureType = getFeatureType(step)
        return completedCounts[featureType] ?: 0
    }

    /**
     * Determines if we should show a transition screen before running this step.
     *
     * Returns true if:
     * 1. Feature type has a transition screen
     * 2. Feature was already completed at least once
     * 3. Transition for this specific instance hasn't been acknowledged yet
     */
    fun shouldShowTransitionScreen(step: SessionCurrentStep): Boolean {
        val featureType = getFeatureType(step)

        if (featureType !in featuresWithTransitionScreen) {
            return false
        }

        val completedCount = completedCounts[featureType] ?: 0
        // The instance number of the feature the user is about to run.
        val upcomingInstance = completedCount + 1
        // Example: one document completed gives completedCount=1, upcomingInstance=2 and key
        // "document_2". After the second completes, a third run checks "document_3" and needs its
        // own acknowledgement.
        val occurrenceKey = "${featureType}_$upcomingInstance"

        // Already acknowledged this specific transition
        val alreadyAcknowledged = transitionAcknowledged[occurrenceKey] ?: false

        // A first run (completedCount 0) never shows the screen, even if that instance was
        // acknowledged.
        val shouldShow = completedCount >= 1 && !alreadyAcknowledged

        if (shouldShow && SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[FeatureTracking] Should show transition for $featureType: completed=$completedCount, upcoming=$upcomingInstance")
        }

        return shouldShow
    }

    /**
     * Returns the upcoming-instance number for the feature in [step]
     * (`completedCount + 1`).
     */
    fun getUpcomingInstanceNumber(step: SessionCurrentStep): Int {
        val featureType = getFeatureType(step)
        return (completedCounts[featureType] ?: 0) + 1
    }

    /** Marks that a transition screen has been shown and acknowledged. */
    fun acknowledgeTransition(step: SessionCurrentStep) {
        val featureType = getFeatureType(step)
        // The instance comes from the completed count. Call this before incrementCompleted for the
        // run it belongs to; afterwards it would mark the next instance instead.
        val upcomingInstance = getUpcomingInstanceNumber(step)
        val occurrenceKey = "${featureType}_$upcomingInstance"
        transitionAcknowledged[occurrenceKey] = true
        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "[FeatureTracking] Acknowledged transition for $occurrenceKey")
        }
    }

    /** Checks whether a transition screen has been acknowledged for the current step. */
    fun isTransitionAcknowledged(step: SessionCurrentStep): Boolean {
        val featureType = getFeatureType(step)
        val upcomingInstance = getUpcomingInstanceNumber(step)
        val occurrenceKey = "${featureType}_$upcomingInstance"
        return transitionAcknowledged[occurrenceKey] ?: false
    }

    /** Resets all tracking state. */
    fun reset() {
        // Acknowledgements are cleared too, so instance numbers restart at 1 and old keys cannot
        // suppress a new session's screens.
        completedCounts.clear()
        startedCounts.clear()
        transitionAcknowledged.clear()
        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "[FeatureTracking] Reset all tracking state")
        }
    }
}
