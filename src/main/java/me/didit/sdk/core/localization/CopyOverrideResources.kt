package me.didit.sdk.core.localization

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources

/**
 * A [Resources] wrapper that serves text from [CopyOverrides] for the keys the developer
 * customized, and falls back to the wrapped resources for everything else.
 *
 * The override lookup resolves the Android string resource to its resource-entry name (e.g.
 * `start_title`) via the host resources, then looks it up in [CopyOverrides.active].
 */
class CopyOverrideResources(
    private val delegate: Resources
) : Resources(delegate.assets, delegate.displayMetrics, delegate.configuration) {

    companion object {
        /** Wraps [base] so that its resources resolve through a [CopyOverrideResources]. */
        fun wrap(base: Context): Context {
            val delegate = base.resources
            val wrapped = CopyOverrideResources(delegate)
            // The wrapper is built once per call, and every getResources on the returned context
            // hands back that same instance.
            return object : ContextWrapper(base) {
                override fun getResources(): Resources = wrapped
            }
        }
    }

    private fun override(id: Int): String? {
        // Read the volatile map once so a concurrent apply or clear cannot change it between the
        // empty check and the lookup.
        val active = CopyOverrides.active
        if (active.isEmpty()) return null
        // Ids unknown to the host resources throw. That counts as no override, so the delegate
        // call decides the result.
        val entryName = runCatching { delegate.getResourceEntryName(id) }.getOrNull() ?: return null
        return active[entryName]
    }

    override fun getString(id: Int): String =
        override(id) ?: delegate.getString(id)

    override fun getString(id: Int, vararg formatArgs: Any): String {
        val over = override(id)   
        if (over == null) return delegate.getString(id, *formatArgs)
        // Override text is formatted with the first configured locale, so it needs the same format
        // specifiers the bundled string uses, e.g. "Step %1$d".
        return String.format(configuration.locales[0], over, *formatArgs)
    }

    override fun getText(id: Int): CharSequence =
        override(id) ?: delegate.getText(id)

    override fun getText(id: Int, def: CharSequence?): CharSequence =
        override(id) ?: delegate.getText(id, def)
}
