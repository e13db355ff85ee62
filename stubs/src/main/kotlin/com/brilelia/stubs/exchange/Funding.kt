// The exchange's funding: first-deposit declarations, network details and deposit addresses,
// saved withdrawal addresses, emailed withdrawal codes, crypto withdrawals and transfers between
// wallets, INR deposits (with an uploaded payment proof) and withdrawals, and the user's bank and
// UPI payment methods. Balances live in [Wallet]; authenticator codes are checked against the
// account's secret in [Profile]. Withdrawal codes are "emailed" by keeping them in [Funding.codes],
// where tests and the start read them.
package com.brilelia.stubs.exchange

import java.math.BigDecimal
import java.math.RoundingMode
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import org.json.JSONArray
import org.json.JSONObject

class Funding(private val server: ExchangeServer) {
    class Proof(val userId: String, val mime: String, val bytes: ByteArray) {
        @Volatile var used = false
    }

    private val random = SecureRandom()
    private val wallet get() = server.wallet

    /** The last withdrawal code sent to each email address. */
    val codes = ConcurrentHashMap<String, String>()

    // Declarations by "userId/crypto" or "userId/fiat"; deposit addresses by "userId/networkId".
    private val declarations = ConcurrentHashMap<String, JSONObject>()
    private val depositAddresses = ConcurrentHashMap<String, JSONObject>()
    private val withdrawalAddresses = ConcurrentHashMap<String, MutableList<JSONObject>>()

    /** Uploaded payment proofs by the location handed back. */
    val proofs = ConcurrentHashMap<String, Proof>()

    /** INR deposit requests by reference, awaiting review. */
    val fiatDeposits = ConcurrentHashMap<String, JSONObject>()
    private val fiatWithdrawals = ConcurrentHashMap<String, String>()

    /** Each account's payment methods, by user id. */
    val paymentMethods = ConcurrentHashMap<String, MutableList<JSONObject>>()

    init {
        declaration("crypto", "walletType", listOf("self_custody", "exchange", "other"))
        declaration("fiat", "source", listOf("own_bank", "third_party_bank", "other"))
        server.post("v1/wallet/getParticularCurrency") { call ->
            val network = network(call.body.getString("CurrencyID"))
            val data = JSONObject().put("id", network.id).put("currencySymbol", network.symbol).put("network", network.chain)
                .put("minCurDeposit", network.minDeposit.toPlainString()).put("minConfirm", network.confirmations)
                .put("dynamicFee", JSONObject().put("feeInToken", network.fee.toPlainString()).put("minWithdraw", network.minWithdraw.toPlainString()))
            if (network.memo) data.put("tagContent", "Send ${network.symbol} with the memo shown, or the deposit cannot be credited.")
            ok(JSONObject().put("data", data))
        }
        server.post("v1/wallet/createAddress") { call ->
            val account = server.accounts.user(call)
            val network = network(call.body.getString("CurrencyID"))
            if (!declarations.containsKey("${account.id}/crypto")) throw Refusal("Complete deposit questions first.")
            val address = depositAddresses.computeIfAbsent("${account.id}/${network.id}") {
                JSONObject().put("address", newAddress(network.chain)).put("confirmations", network.confirmations)
                    .apply { if (network.memo) put("memo", (100_000_000 + random.nextInt(900_000_000)).toString()) }
            }
            ok(JSONObject().put("data", JSONObject(address.toString())))
        }
        server.get("v2/wallet/withdrawal-addresses") { call ->
            ok(JSONObject().put("data", JSONArray(withdrawalAddresses[server.accounts.user(call).id].orEmpty().toList())))
        }
        server.post("v2/wallet/withdrawal-addresses") { call ->
            val account = server.accounts.user(call)
            val entry = JSONObject().put("id", UUID.randomUUID().toString())
            for (field in listOf("asset", "network", "label", "address")) {
                entry.put(field, call.body.optString(field).trim().ifBlank { throw Refusal("Enter the $field.") })
            }
            withdrawalAddresses.computeIfAbsent(account.id) { mutableListOf() }.add(entry)
            ok(JSONObject().put("message", "Address saved."))
        }
        server.post("v2/mobile/funding/withdrawal-code") { call ->
            val account = server.accounts.user(call)
            codes[account.email] = sixDigits()
            ok(JSONObject().put("message", "Verification code sent to ${account.email}."))
        }
        server.post("v1/wallet/submitWithdraw") { call -> ok(withdraw(call)) }
        server.post("v1/wallet/submitTransfer") { call ->
            val account = server.accounts.user(call)
            val symbol = wallet.symbol(call.body.getString("currencyId")) ?: throw Refusal("Unknown asset.")
            val from = call.body.getString("fromAccount")
            val to = call.body.getString("toAccount")
            if (from == to || from !in wallet.wallets(symbol) || to !in wallet.wallets(symbol)) throw Refusal("Transfers of $symbol between these wallets are not available.")
            val amount = amount(call.body)
            wallet.move(account.id, symbol, amount, from, to)
            ok(JSONObject().put("message", "Transferred ${amount.toPlainString()} $symbol from $from to $to."))
        }

        server.get("v2/mobile/funding/fiat-methods") { call ->
            server.accounts.user(call)
            ok(JSONObject().put("data", JSONArray(FIAT_METHODS.map { JSONObject(it.toString()).put("rate", inrPerUsd().toPlainString()) })))
        }
        server.post("v1/wallet/payment-proof") { call -> ok(JSONObject().put("data", JSONArray().put(JSONObject().put("location", upload(call))))) }
        server.post("v2/newFiat/depositFiat") { call -> ok(JSONObject().put("data", JSONObject().put("referenceId", depositFiat(call)))) }
        server.post("v2/newFiat/withdrawFiat") { call -> ok(JSONObject().put("message", withdrawFiat(call))) }

        server.post("v1/payment/getPayment") { call ->
            val methods = methods(server.accounts.user(call).id).filter { call.body.optString("target") != "verified" || it.getInt("status") in VERIFIED }
            // The exchange reports an empty list as this business error.
            if (methods.isEmpty()) throw Refusal("No payment details found!")
            ok(JSONObject().put("data", JSONArray(methods)))
        }
        server.get("v1/payment/getallPayments") { call ->
            server.accounts.user(call)
            ok(JSONObject().put("data", JSONArray(METHOD_TYPES.map { JSONObject(it.toString()) })))
        }
        server.post("v1/payment/addPayment") { call -> ok(JSONObject().put("message", savePaymentMethod(call, null))) }
        server.post("v2/mobile/tools/payment-methods/") { call ->
            ok(JSONObject().put("message", savePaymentMethod(call, call.request.requestUrl!!.pathSegments.last())))
        }
        server.post("v1/payment/deletePayment") { call ->
            val account = server.accounts.user(call)
            val methods = paymentMethods[account.id] ?: mutableListOf()
            synchronized(methods) {
                if (!methods.removeIf { it.getString("_id") == call.body.getString("_id") }) throw Refusal("Payment method not found.")
            }
            ok(JSONObject().put("message", "Payment method removed."))
        }
        server.post("v1/payment/enableDisablP2PPayment") { call ->
            val method = method(server.accounts.user(call).id, call.body.getString("_id"))
            val status = call.body.getInt("status")
            // The app sends the status it shows; a stale one is refused rather than flipped twice.
            if (status !in VERIFIED || method.getInt("status") != status) throw Refusal("Payment method status changed. Refresh and retry.")
            method.put("status", if (status == 1) 5 else 1)
            ok(JSONObject().put("message", if (status == 1) "Payment method disabled for P2P." else "Payment method enabled for P2P."))
        }
    }

    /** Whether [code] is the current code of the account's authenticator, when it has one on. */
    private fun authenticated(account: Accounts.Account, code: String) =
        account.tfa && server.profile.secrets[account.id]?.let { server.profile.verify(it, code) } == true

    private fun declaration(kind: String, field: String, choices: List<String>) {
        server.get("v1/wallet/deposit-declaration/$kind") { call ->
            val account = server.accounts.user(call)
            ok(JSONObject().put("data", JSONObject().put("required", !declarations.containsKey("${account.id}/$kind"))))
        }
        server.post("v1/wallet/deposit-declaration/$kind") { call ->
            val account = server.accounts.user(call)
            val body = call.body
            if (body.optString("sender") !in listOf("self", "other_person", "company") || body.optString(field) !in choices) throw Refusal("Answer every question.")
            if (body.optString("purpose").isBlank() || body.optString("purpose").length > 120) throw Refusal("Describe the purpose in up to 120 characters.")
            if (!body.optBoolean("confirmed")) throw Refusal("Confirm your answers.")
            declarations["${account.id}/$kind"] = body
            ok(JSONObject().put("message", "Answers saved."))
        }
    }

    private fun withdraw(call: Call): JSONObject {
        val account = server.accounts.user(call)
        val body = call.body
        val network = network(body.getString("currencyId"))
        if (!network.withdrawals) throw Refusal("Withdrawals on ${network.chain} are suspended.")
        val amount = amount(body)
        if (amount < network.minWithdraw || amount <= network.fee) throw Refusal("The minimum withdrawal is ${network.minWithdraw.toPlainString()} ${network.symbol}.")
        val address = body.optString("address").trim()
        if (address.isEmpty() || address.any(Char::isWhitespace)) throw Refusal("Enter a valid destination address.")
        if (network.memo && body.optString("tag").isBlank()) throw Refusal("This network needs the destination memo / tag.")
        // An authenticator, once set up, replaces the emailed code.
        val verified = if (account.tfa) authenticated(account, body.optString("tfaCode"))
        else codes[account.email]?.let { it == body.optString("withdrawOTP") } == true
        if (!verified) throw Refusal("Invalid verification code.")
        wallet.reserve(account.id, network.symbol, amount)
        codes.remove(account.email)
        wallet.record(account.id, "withdraw", network.symbol, amount.negate(), "pending")
        return JSONObject().put("type", 0)
            .put("message", "Withdrawal of ${amount.toPlainString()} ${network.symbol} on ${network.chain} submitted. It is pending review.")
    }

    private fun upload(call: Call): String {
        val account = server.accounts.user(call)
        val boundary = call.request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: throw Refusal("Send the proof as multipart form data.", 400)
        val images = MultipartReader(call.request.body, boundary).use { reader ->
            generateSequence { reader.nextPart() }.map { part ->
                part.use { Triple(it.headers["Content-Disposition"].orEmpty(), it.headers["Content-Type"].orEmpty(), it.body.readByteArray()) }
            }.filter { "name=\"images[]\"" in it.first }.toList()
        }
        val (_, mime, bytes) = images.singleOrNull() ?: throw Refusal("Attach one image.")
        val signature = when (mime) {
            "image/png" -> byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47)
            "image/jpeg" -> byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte())
            else -> throw Refusal("Upload a PNG or JPEG image.")
        }
        if (bytes.size > MAX_PROOF || !bytes.copyOf(signature.size).contentEquals(signature)) throw Refusal("Upload a PNG or JPEG image up to 5 MB.")
        // The location uses a reserved example domain, so unlike a hosted upload it cannot be
        // fetched. The image bytes exist only in the in-memory proofs map, keyed by this string.
        val location = "https://api.exchange.example/uploads/${UUID.randomUUID()}.${mime.substringAfter('/')}"
        proofs[location] = Proof(account.id, mime, bytes)
        return location
    }

    private fun depositFiat(call: Call): String {
        val account = server.accounts.user(call)
        val body = call.body
        if (!declarations.containsKey("${account.id}/fiat")) throw Refusal("Complete funding questions first.")
        val method = FIAT_METHODS.firstOrNull { it.getString("id") == body.optString("methodId") } ?: throw Refusal("Choose a payment method.")
        val amount = amount(body)
        if (amount.scale() > 2) throw Refusal("Enter the amount with up to two decimals.")
        val rate = inrPerUsd()
        val usd = when (body.optString("currency")) {
            "USD" -> amount
            "INR" -> amount.divide(rate, 2, RoundingMode.HALF_UP)
            else -> throw Refusal("Choose INR or USD.")
        }
        if (usd < method.getString("minLimit").toBigDecimal() || usd > method.getString("maxLimit").toBigDecimal()) {
            throw Refusal("The amount must be between ${method.getString("minLimit")} and ${method.getString("maxLimit")} USD.")
        }
        val utr = body.optString("UTR")
        if (!utr.matches(Regex("\\d{12}"))) throw Refusal("Enter the 12-digit UTR.")
        if (fiatDeposits.values.any { it.getString("UTR") == utr }) throw Refusal("This UTR was already submitted.")
        val proof = proofs[body.optString("attachment")]?.takeIf { it.userId == account.id } ?: throw Refusal("Upload the payment receipt.")
        synchronized(proof) {
            if (proof.used) throw Refusal("Upload a new receipt for this deposit.")
            proof.used = true
        }
        val inr = if (body.getString("currency") == "USD") amount.multiply(rate).setScale(2, RoundingMode.HALF_UP) else amount
        val reference = "FD" + (100_000_000 + random.nextInt(900_000_000))
        fiatDeposits[reference] = JSONObject(body.toString()).put("referenceId", reference).put("userId", account.id)
            .put("inrAmount", inr.toPlainString()).put("status", "Pending")
        wallet.record(account.id, "deposit", "INR", inr, "pending")
        return reference
    }

    private fun withdrawFiat(call: Call): String {
        val account = server.accounts.user(call)
        val body = call.body
        val key = "${account.id}/${body.optString("idempotencyKey").ifBlank { throw Refusal("Missing idempotency key.") }}"
        // A repeated request answers as the first did, and holds nothing more.
        fiatWithdrawals[key]?.let { return it }
        val method = method(account.id, body.getString("methodId"))
        if (method.getInt("status") !in VERIFIED) throw Refusal("This payment method is not verified yet.")
        if (method.getString("paymenttype") != body.optString("payment_type")) throw Refusal("Payment type does not match the method.")
        val amount = amount(body)
        if (amount.scale() > 2) throw Refusal("Enter the amount with up to two decimals.")
        synchronized(fiatWithdrawals) {
            fiatWithdrawals[key]?.let { return it }
            wallet.reserve(account.id, "INR", amount)
            wallet.record(account.id, "withdraw", "INR", amount.negate(), "pending")
            val message = "Withdrawal of ₹${amount.toPlainString()} submitted. Settlement follows review."
            fiatWithdrawals[key] = message
            return message
        }
    }

    private fun savePaymentMethod(call: Call, editingId: String?): String {
        val account = server.accounts.user(call)
        val body = call.body
        if (!account.tfa) throw Refusal("Set up an authenticator before saving payment details.")
        if (!authenticated(account, body.optString("OTPCode"))) throw Refusal("Invalid authenticator code.")
        val type = METHOD_TYPES.firstOrNull { it.getString("_id") == body.optString("paymentmethodId") } ?: throw Refusal("Choose a payment method type.")
        val holder = body.optString("holderName").trim().ifBlank { throw Refusal("Enter the account holder's name.") }
        val method = JSONObject().put("paymenttype", type.getString("paymenttype")).put("paymentmethodId", type.getString("_id"))
            .put("holderName", holder).put("accountType", body.optString("accountType"))
        if (type.getString("paymenttype") == "UPI") {
            val upi = body.optString("UPIID").trim()
            if (!upi.matches(Regex("[\\w.-]{2,256}@[A-Za-z]{2,64}"))) throw Refusal("Enter a valid UPI ID.")
            method.put("upiId", upi)
        } else {
            val number = body.optString("accountNo")
            val ifsc = body.optString("ifscCode")
            if (!number.matches(Regex("\\d{9,18}"))) throw Refusal("Enter a valid account number.")
            if (!ifsc.matches(Regex("[A-Z]{4}0[A-Z0-9]{6}"))) throw Refusal("Enter a valid IFSC.")
            method.put("accountNo", number).put("ifscCode", ifsc).put("bankName", body.optString("bankName").trim().ifBlank { throw Refusal("Enter the bank name.") })
        }
        // Details in the account holder's own name are verified at once; any other name waits for
        // review (status 0).
        method.put("status", if (holder.equals(account.name.trim(), ignoreCase = true)) 1 else 0)
        val methods = paymentMethods.computeIfAbsent(account.id) { mutableListOf() }
        synchronized(methods) {
            if (editingId == null) {
                methods.add(method.put("_id", UUID.randomUUID().toString()))
                return "Payment method added."
            }
            val index = methods.indexOfFirst { it.getString("_id") == editingId }.takeIf { it >= 0 } ?: throw Refusal("Payment method not found.")
            methods[index] = method.put("_id", editingId)
            return "Payment method updated."
        }
    }

    private fun methods(userId: String): List<JSONObject> = paymentMethods[userId]?.let { synchronized(it) { it.toList() } }.orEmpty()

    private fun method(userId: String, id: String) = methods(userId).firstOrNull { it.getString("_id") == id } ?: throw Refusal("Payment method not found.")

    private fun network(id: String) = wallet.network(id) ?: throw Refusal("Unknown network.")

    private fun amount(body: JSONObject): BigDecimal =
        body.optString("amount").toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: throw Refusal("Enter a valid amount.")

    private fun sixDigits() = "%06d".format(random.nextInt(1_000_000))

    // The USD/INR rate the INR methods quote, from the USDT_INR market.
    private fun inrPerUsd() = BigDecimal.ONE.divide(wallet.usd("INR"), 2, RoundingMode.HALF_UP)

    /**
     * Addresses here are random characters in each chain's outward format, not addresses the
     * exchange controls. Unlike a live exchange, whose deposit addresses receive funds on chain, a
     * BTC or TRC20 string built this way will almost never pass its chain's checksum, so nothing
     * sent to it would arrive or be credited. Each account gets one address per network, stored in
     * depositAddresses.
     */
    private fun newAddress(chain: String): String {
        fun chars(alphabet: String, count: Int) = (1..count).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
        return when (chain) {
            "BTC" -> "bc1q" + chars("qpzry9x8gf2tvdw0s3jn54khce6mua7l", 38)
            "TRC20" -> "T" + chars(BASE58, 33)
            "XRP" -> "r" + chars(BASE58, 33)
            else -> "0x" + chars("0123456789abcdef", 40)
        }
    }

    private companion object {
        const val MAX_PROOF = 5 * 1024 * 1024
        const val BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"
        val VERIFIED = listOf(1, 5)
        val METHOD_TYPES = listOf(
            JSONObject().put("_id", "bank").put("name", "Bank transfer").put("paymenttype", "Bank"),
            JSONObject().put("_id", "upi").put("name", "UPI").put("paymenttype", "UPI"),
        )

        // The exchange's own receiving accounts for INR deposits; limits are in USD.
        val FIAT_METHODS = listOf(
            JSONObject().put("id", "imps").put("name", "Bank transfer (IMPS / NEFT)").put("paymenttype", "Bank")
                .put("bankName", "Collections Bank").put("accountName", "Exchange Collections").put("accountNumber", "000123456789")
                .put("swiftIFSCCode", "COLL0001234").put("processingCharge", "1.5").put("minLimit", "10").put("maxLimit", "5000"),
            JSONObject().put("id", "upi").put("name", "UPI").put("paymenttype", "UPI").put("accountName", "Exchange Collections")
                .put("upiID", "collections@bank").put("processingCharge", "1").put("minLimit", "5").put("maxLimit", "1200"),
        )
    }
}
