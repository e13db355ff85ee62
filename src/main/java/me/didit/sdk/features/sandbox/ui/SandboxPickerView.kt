package me.didit.sdk.features.sandbox.ui

/** View state machine for the in-modal picker. */
internal enum class SandboxPickerView { OUTCOME, TRIGGER }
