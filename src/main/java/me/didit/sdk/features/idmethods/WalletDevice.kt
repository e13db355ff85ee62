package me.didit.sdk.features.idmethods

/** Where the user completes a wallet login: on this device or hands off to another. */
internal enum class WalletDevice(val value: String) {
    /**
     * The string form is value, not the constant name, so renaming constants leaves it unchanged.
     */
    SAME_DEVICE("same_device"),
    CROSS_DEVICE("cross_device"),
}
