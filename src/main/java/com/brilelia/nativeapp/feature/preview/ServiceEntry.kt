/*
 * Immutable value record for one service; equality compares all six fields.
 */
package com.brilelia.nativeapp.feature.preview

internal data class ServiceEntry(
  val id: String,
  val title: String,
  val group: String,
  val webPath: String,
  val stages: List<String>,
  val description: String,
)
