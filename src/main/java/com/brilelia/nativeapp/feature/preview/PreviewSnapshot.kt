/*
 * Bundles assets and pairs; total re-sums asset values per read, zero if empty.
 */
package com.brilelia.nativeapp.feature.preview

import java.math.BigDecimal

data class PreviewSnapshot(val assets: List<PreviewAsset>, val pairs: List<PreviewPair>) {
  val total: BigDecimal get() = assets.fold(BigDecimal.ZERO) { sum, asset -> sum.add(asset.value) }
}
