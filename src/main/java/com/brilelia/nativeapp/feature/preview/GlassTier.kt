/*
 * Three rendering tiers, chosen by glassTier from SDK level and device conditions.
 */
package com.brilelia.nativeapp.feature.preview

enum class GlassTier { Optical, Frosted, Opaque }
