/*
 * Adapts the access model's sign-in-again call into a no-argument callback.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.account.AppAccessViewModel

private class SignInAgainAction(
    accessModel: AppAccessViewModel,
) : Function0<Unit> by accessModel::signInAgain
