/*
 * Exception that carries a NativeIdentityProblem and uses its display text as message.
 */
package com.brilelia.nativeapp.feature.account

class NativeIdentityFailure(val problem: NativeIdentityProblem) : Exception(problem.displayMessage)
