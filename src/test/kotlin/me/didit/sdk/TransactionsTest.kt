/*
 * Calls the SDK's transaction API directly, with no screens, against the verification backend
 * stub. One test follows a wallet withdrawal through its required ownership action to approval.
 * The other checks that a reused transaction id, an unknown token and an expired token each raise
 * their own DiditTransactionException subtype. setUp reads backend before initialize so the SDK
 * talks to the stub.
 */
package me.didit.sdk

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import me.didit.sdk.TestBackend.awaitMain
import me.didit.sdk.TestBackend.backend
import me.didit.sdk.transactions.DiditTransactionException
import me.didit.sdk.transactions.DiditTransactionInfo
import me.didit.sdk.transactions.DiditTransactionOptions
import me.didit.sdk.transactions.DiditTransactionParticipant
import me.didit.sdk.transactions.DiditTransactionPayload
import me.didit.sdk.transactions.DiditTransactionPaymentMethod
import me.didit.sdk.transactions.DiditTransactionResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Transactions submitted and read back through DiditSdk against the verification backend stub. */
@RunWith(AndroidJUnit4::class)
class TransactionsTest {

    @Before
    fun setUp() {
        backend
        DiditSdk.initialize(ApplicationProvider.getApplicationContext())
    }

    /**
     * Outbound USDT withdrawals to a crypto wallet; only the id, the wallet and the amount vary
     * between calls.
     */
    private fun withdrawal(txnId: String, wallet: String, amount: Double) = DiditTransactionPayload(
        txnId = txnId,
        info = DiditTransactionInfo(direction = "outbound", amount = amount, currency = "USDT"),
        counterparty = DiditTransactionParticipant(paymentMethod = DiditTransactionPaymentMethod(type = "crypto_wallet", accountId = wallet)),
    )

    @Test
    fun walletWithdrawalAsksForOwnershipAndIsReadBack() = runBlocking {
        val token = backend.transactions.issueToken()
        val updates = mutableListOf<DiditTransactionResult>()

        // Updates pushed after submission are collected here, so the test can see what the
        // launched action reported.
        val result = DiditSdk.submitTransaction(token, withdrawal("w-1", "0xabc", 1500.0), DiditTransactionOptions(onTransactionUpdated = { updates += it }))

        assertEquals("wallet_ownership", result.actionRequired?.type)
        assertEquals("pending", result.actionRequired?.status)
        assertEquals("awaiting_user", result.status)
        // A 1500 USDT withdrawal to an outside wallet comes back needing the travel rule.
        assertEquals("required", result.travelRuleStatus)
        // The action is launched; without the wallet module it reports failure and the
        // transaction is read again for the caller.
        awaitMain { updates.isNotEmpty() }
        // The one update equals the first result, so the read-back found the transaction
        // unchanged.
        assertEquals(listOf(result), updates)

        // The stub marks the action's widget session as proven; the non-null assertions fail the
        // test if the id is missing.
        backend.transactions.proveWalletOwnership(result.actionRequired!!.widgetSessionId!!)
        // autoLaunchAction is off so this read does not launch the action again.
        val proven = DiditSdk.getTransaction(token, result.transactionId, DiditTransactionOptions(autoLaunchAction = false))
        assertEquals("approved", proven.status)
        assertNull(proven.actionRequired)
    }

    @Test
    fun tokenAndPayloadErrorsAreTyped() = runBlocking<Unit> {
        val token = backend.transactions.issueToken()
        val options = DiditTransactionOptions(autoLaunchAction = false)
        // The first submit of "w-2" succeeds and uses up that id.
        DiditSdk.submitTransaction(token, withdrawal("w-2", "0xdef", 10.0), options)

        // assertThrows takes a plain lambda, so each suspending call gets its own runBlocking.
        val duplicate = assertThrows(DiditTransactionException.Validation::class.java) {
            runBlocking { DiditSdk.submitTransaction(token, withdrawal("w-2", "0xdef", 10.0), options) }
        }
        // Validation errors are keyed by field name; the reused txnId yields "Already used.".
        assertEquals(listOf("Already used."), duplicate.fieldErrors["txnId"])
        assertThrows(DiditTransactionException.InvalidToken::class.java) {
            runBlocking { DiditSdk.getTransaction("no-such-token", "w-2", options) }
        }
        // A negative lifetime issues a token that is already expired.
        val expired = backend.transactions.issueToken(ttlMillis = -1)
        assertThrows(DiditTransactionException.ExpiredToken::class.java) {
            runBlocking { DiditSdk.submitTransaction(expired, withdrawal("w-3", "0xdef", 10.0), options) }
        }
    }
}
