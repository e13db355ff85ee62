/*
 * Exposes a shared nullable preview snapshot, which is declared as null.
 */
package com.brilelia.nativeapp.feature.preview

object PreviewFixtures {
    val snapshot: PreviewSnapshot? = null
}
