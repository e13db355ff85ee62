/*
 * Defines three group states; their declaration order gives ordinal values 0 to 2.
 */
package me.didit.sdk.features.kyb.components

enum class GroupState { ACTIVE, COMPLETED, LOCKED }
