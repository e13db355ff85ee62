/*
 * Exposes the payment methods view model's refresh as a no-argument callback.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.funding.PaymentMethodsViewModel

internal fun PaymentMethodsViewModel.refreshAction(): () -> Unit = this::refresh
