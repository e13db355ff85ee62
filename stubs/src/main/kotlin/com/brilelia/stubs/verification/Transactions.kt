package com.brilelia.stubs.verification

import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

/**
 * Transaction monitoring: transactions submitted and read back with an `X-Transaction-Token` the
 * host's backend obtained ([issueToken]). The stub decides what each transaction needs:
 * a transfer to or from a crypto wallet whose ownership the user has not proven asks for a
 * `wallet_ownership` action (a widget session on the web host, pending until proven through
 * [proveWalletOwnership]); an amount of [TRAVEL_RULE_THRESHOLD] or more (in the default currency)
 * falls under the travel rule.
 */
class TransactionsArea(private val clock: () -> Long) : Area {

    private class Token(val owner: String, val expiresAt: Long)

    private class Transaction(val id: String, val owner: String, val txnId: String, val body: JSONObject, val travelRule: Boolean) {
        var walletWidget: String? = null
        var walletToken: String? = null
        var walletAddress: String? = null
        var expiresAt: Long = 0
    }

    private val tokens = ConcurrentHashMap<String, Token>()
    private val transactions = ConcurrentHashMap<String, Transaction>()
    /** Wallet addresses each owner has proven. */
    private val provenWallets = ConcurrentHashMap<String, MutableSet<String>>()

    /** A transaction token for [owner] (the host's account at the vendor), valid for [ttlMillis]. */
    fun issueToken(owner: String = "default", ttlMillis: Long = TimeUnit.HOURS.toMillis(1)): String =
        UUID.randomUUID().toString().replace("-", "").also { tokens[it] = Token(owner, clock() + ttlMillis) }

    /** Completes the wallet-ownership widget session [widgetSessionId]: the wallet counts as the user's. */
    fun proveWalletOwnership(widgetSessionId: String) {
        val txn = transactions.values.firstOrNull { it.walletWidget == widgetSessionId } ?: throw HttpError(404, "Unknown widget session.")
        provenWallets.getOrPut(txn.owner) { ConcurrentHashMap.newKeySet() } += txn.walletAddress!!
    }

    override fun handle(call: Call): MockResponse? {
        call.match("POST", "/v1/transactions/")?.let { return submit(call) }
        call.match("GET", "/v1/transactions/([^/]+)/")?.let { (id) ->
            val owner = authorize(call)
            val txn = transactions[id]?.takeIf { it.owner == owner } ?: throw HttpError(404, "Transaction not found.")
            return jsonResponse(200, view(txn))
        }
        return null
    }

    private fun authorize(call: Call): String {
        val token = tokens[call.header("X-Transaction-Token")] ?: throw HttpError(401, "Invalid transaction token.")
        if (clock() > token.expiresAt) throw HttpError(401, "Transaction token expired.")
        return token.owner
    }

    private fun submit(call: Call): MockResponse {
        val owner = authorize(call)
        val body = call.json()
        val txnId = body.optString("txnId")
        if (txnId.isBlank()) return jsonResponse(400, mapOf("detail" to "txnId is required.", "txnId" to listOf("This field is required.")))
        if (transactions.values.any { it.owner == owner && it.txnId == txnId }) {
            return jsonResponse(400, mapOf("detail" to "A transaction with this txnId exists.", "txnId" to listOf("Already used.")))
        }
        val info = body.optJSONObject("info")
        val amount = when {
            info == null -> 0.0
            info.has("amountInDefaultCurrency") -> info.optDouble("amountInDefaultCurrency", 0.0)
            else -> info.optDouble("amount", 0.0)
        }
        val txn = Transaction(UUID.randomUUID().toString(), owner, txnId, body, amount >= TRAVEL_RULE_THRESHOLD)
        val wallet = walletAddress(body)
        if (wallet != null && provenWallets[owner]?.contains(wallet) != true) {
            txn.walletWidget = UUID.randomUUID().toString()
            txn.walletToken = UUID.randomUUID().toString().replace("-", "")
            txn.walletAddress = wallet
            txn.expiresAt = clock() + TimeUnit.MINUTES.toMillis(WIDGET_MINUTES)
        }
        transactions[txn.id] = txn
        return jsonResponse(201, view(txn))
    }

    /** The self-hosted wallet the transfer involves: the crypto payment method of its subject or counterparty. */
    private fun walletAddress(body: JSONObject): String? =
        listOf("subject", "counterparty").firstNotNullOfOrNull { side ->
            body.optJSONObject(side)?.optJSONObject("paymentMethod")
                ?.takeIf { it.optString("type").lowercase() in WALLET_TYPES }
                ?.optString("accountId")?.takeIf { it.isNotBlank() }
        }

    private fun view(txn: Transaction): Map<String, Any?> {
        val widget = txn.walletWidget
        val proven = widget != null && provenWallets[txn.owner]?.contains(txn.walletAddress) == true
        val expired = widget != null && !proven && clock() > txn.expiresAt
        val actionStatus = when {
            proven -> "completed"
            expired -> "expired"
            else -> "pending"
        }
        val travelRule = if (txn.travelRule) "required" else "not_required"
        return mapOf(
            "transaction_id" to txn.id,
            "txn_id" to txn.txnId,
            "status" to when {
                widget == null || proven -> "approved"
                expired -> "declined"
                else -> "awaiting_user"
            },
            "travel_rule_status" to travelRule,
            "travel_rule" to mapOf("status" to travelRule, "required" to txn.travelRule),
            "action_required" to widget?.takeIf { !proven }?.let {
                mapOf(
                    "type" to "wallet_ownership",
                    "url" to "https://${VerificationBackend.WEB_HOST}/wallet-ownership/$it",
                    "session_id" to it,
                    "session_token" to txn.walletToken,
                    "status" to actionStatus,
                    "widget_session_id" to it,
                    "expires_at" to Instant.ofEpochMilli(txn.expiresAt).toString(),
                )
            },
        )
    }

    companion object {
        const val TRAVEL_RULE_THRESHOLD = 1000.0
        const val WIDGET_MINUTES = 15L
        val WALLET_TYPES = setOf("crypto_wallet", "wallet", "self_hosted_wallet")
    }
}
