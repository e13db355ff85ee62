/*
 * Entry reasons; only Generic can open on the introduction.
 */
package com.brilelia.nativeapp.ui

internal enum class AuthEntryReason {
  Generic,
  Referral,
  Resume
}
