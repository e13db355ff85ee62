/*
 * Callers get null rather than an exception, so a missing class or any construction error falls
 * back to the web flow; logging happens only when SdkLogger.isEnabled is set.
 */
package me.didit.sdk.core.wallet

import android.util.Log
import me.didit.sdk.core.utils.SdkLogger

/** Reflectively constructs the native launcher if the runtime is on the classpath, otherwise null. */
internal object WalletOwnershipLauncherLoader {
    private const val IMPL_CLASS = "me.didit.sdk.walletownership.WalletOwnershipEntry"

    fun create(): WalletOwnershipLauncher? {
        return try {
            val cls = Class.forName(IMPL_CLASS)
            // Requires a no-argument constructor; if there is none, NoSuchMethodException lands in
            // the Throwable branch.
            val ctor = cls.getDeclaredConstructor()
            // The cast throws ClassCastException if the class doesn't implement the interface,
            // which also ends in null.
            ctor.newInstance() as WalletOwnershipLauncher
        } catch (e: ClassNotFoundException) {
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[WalletOwnershipLauncherLoader] Native wallet-ownership not bundled; web flow only. Add 'me.didit:didit-sdk-wallet' to enable.")
            }
            null
        } catch (e: Throwable) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[WalletOwnershipLauncherLoader] Failed to load native wallet-ownership launcher: ${e.message}")
            }
            null
        }
    }
}
