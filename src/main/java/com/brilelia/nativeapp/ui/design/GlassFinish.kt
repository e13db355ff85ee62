package com.brilelia.nativeapp.ui.design

/**
 * Three glass looks.
 *
 * | finish   | tint | refraction | displacement | blur |
 * | _:soft_     | 0.38 |        0.5 |           14 |   20 |
 * | _:balanced_ | 0.24 |       0.85 |           24 |   14 |
 * | _:liquid_   | 0.16 |          1 |           34 |   10 |
 */
enum class GlassFinish(
    /** Human label for the preference UI. */
    val label: String,
    /** Tint alpha. */
    val tint: Float,
    /** Refraction amount. */
    val refraction: Float,
    /** Displacement depth. */
    val displacement: Int,
    /** Backdrop blur radius. */
    val blur: Int,
) {
    /**
     * Saved preferences match constants by name, so renaming one makes saved choices fall back to
     * Liquid.
     */
    Soft ("Soft",     tint = 0.38f, refraction = 0.50f, displacement = 14, blur = 20),
    Balanced("Balanced", tint = 0.24f, refraction = 0.85f, displacement = 24, blur = 14),
    /**
     * From Soft to Liquid, tint and blur fall while refraction and displacement rise.
     */
    Liquid("Liquid",  tint = 0.16f, refraction = 1.00f, displacement = 34, blur = 10);

    companion object {
        /** Preferences store the [name]. Unknown or missing values fall back to [Liquid] rather than failing. */
        fun fromStored(value: String?): GlassFinish = entries.firstOrNull { it.name == value } ?: Liquid
    }
}
