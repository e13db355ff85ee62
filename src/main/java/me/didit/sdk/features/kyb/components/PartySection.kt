/*
 * Enumerates three party section kinds, with ordinals following the declared order.
 */
package me.didit.sdk.features.kyb.components

enum class PartySection { UBO, SHAREHOLDER, REPRESENTATIVE }
