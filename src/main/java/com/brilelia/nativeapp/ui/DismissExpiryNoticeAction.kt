/*
 * Exposes the session repository's expiry-notice dismissal as a plain no-argument callback through
 * delegation.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.core.session.SessionRepository

private class DismissExpiryNoticeAction(
    sessionRepository: SessionRepository,
) : Function0<Unit> by sessionRepository::dismissExpiryNotice
