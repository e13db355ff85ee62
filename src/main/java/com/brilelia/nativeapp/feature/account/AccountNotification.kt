/*
 * Immutable notification record holding text fields and a read flag.
 */
package com.brilelia.nativeapp.feature.account

data class AccountNotification(
    val id: String,
    val title: String,
    val message: String,
    val date: String,
    val read: Boolean,
)
