/*
 * Exposes the recurring view model's reviewed as a no-argument callback.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.services.RecurringViewModel

internal fun RecurringViewModel.reviewedAction(): () -> Unit = this::reviewed
