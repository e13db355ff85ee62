/*
 * An enum listing the three result variants that ResultIcon draws.
 */
package me.didit.sdk.ui.components

enum class ResultIconVariant { SUCCESS, REVIEW, ERROR }
