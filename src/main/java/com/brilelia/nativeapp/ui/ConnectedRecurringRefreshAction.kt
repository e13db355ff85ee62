/*
 * Exposes the recurring view model's refresh as a no-argument callback.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.services.RecurringViewModel

internal fun RecurringViewModel.refreshAction(): () -> Unit = this::refresh
