/*
 * Wraps armAndClose as a one-argument callable that also carries function-reference metadata
 * (arity 1, name and JVM signature), so it can be passed wherever a (String) -> Unit is expected.
 * The coroutine scope, the three picker states and the onArmed callback are captured once at
 * construction, and each call supplies only the slug.
 */
package me.didit.sdk.features.sandbox.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlinx.coroutines.CoroutineScope

/** Function reference to armAndClose, invoked with the slug to arm. */
internal class ArmAndCloseReference(
    private val scope: CoroutineScope,
    private val pendingSlugState: MutableState<String?>,
    private val armErrorState: MutableState<Boolean>,
    private val isArmingState: MutableState<Boolean>,
    private val onArmed: (String) -> Unit,
) : FunctionReferenceImpl(
        /* arity = */ 1,
        /* owner = */ Intrinsics.Kotlin::class.java,
        /* name = */ "armAndClose",
        /* signature = */ "SandboxScenarioPickerSheet\$armAndClose(Lkotlinx/coroutines/CoroutineScope;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lkotlin/jvm/functions/Function1;Ljava/lang/String;)V",
        /* flags = */ 0,
    ),
    (String) -> Unit {

    /**
     * The slug argument goes last, matching the trailing String parameter in the signature
     * descriptor above.
     */
    override fun invoke(p0: String) {
        armAndClose(
            scope,
            pendingSlugState,
            armErrorState,
            isArmingState,
            onArmed,
            p0,
        )
    }
}
