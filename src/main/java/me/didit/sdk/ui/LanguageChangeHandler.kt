package me.didit.sdk.ui

import android.app.Activity

import me.didit.sdk.DiditSdk
import me.didit.sdk.core.localization.SupportedLanguage

/**
 * Applies a new UI language and recreates the activity so UI reflects the change.
 */
internal fun createLanguageChangeHandler(activity: Activity?): (SupportedLanguage) -> Unit {
    // With a null activity the language still updates, but the UI is not recreated.
    return { language ->
        // Update SDK language
        DiditSdk.updateLanguage(language)
        
        // Recreate the activity so the UI picks up the new language.
        activity?.recreate()
    }
}
