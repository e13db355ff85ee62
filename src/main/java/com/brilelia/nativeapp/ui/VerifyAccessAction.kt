/*
 * Adapts the access model's verify call into a no-argument callback.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.account.AppAccessViewModel

private class VerifyAccessAction(
    accessModel: AppAccessViewModel,
) : Function0<Unit> by accessModel::verify
