package me.didit.sdk.features.nfc

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.util.Log
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.nfc.models.NfcError
import me.didit.sdk.features.nfc.models.NfcReadPhase
import me.didit.sdk.features.nfc.models.NfcReadProgress
import me.didit.sdk.features.nfc.models.NfcReadResult
import me.didit.sdk.features.nfc.models.toHexString
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import org.jmrtd.BACKey
import org.jmrtd.BACKeySpec
import org.jmrtd.PassportService
import org.jmrtd.lds.CardAccessFile
import org.jmrtd.lds.PACEInfo

/**
 * NFC passport reader manager using BAC/PACE authentication.
 *
 * Uses JMRTD + SCUBA libraries and NFC reader mode for tag detection.
 */
class NfcReaderManager {

    private val _isReading = MutableStateFlow(false)
    /** Whether the reader is currently active and waiting for a tag. */
    val isReading: StateFlow<Boolean> = _isReading.asStateFlow()

    private val _progress = MutableStateFlow(NfcReadProgress())
    /** Current read progress updates. */
    val progress: StateFlow<NfcReadProgress> = _progress.asStateFlow()

    private val _error = MutableStateFlow<NfcError?>(null)
    /** Error state if reading failed. */
    val error: StateFlow<NfcError?> = _error.asStateFlow()

    private val _readResult = MutableStateFlow<NfcReadResult?>(null)
    /** Result of a successful read containing raw data groups. */
    val readResult: StateFlow<NfcReadResult?> = _readResult.asStateFlow()

    // Store the MRZ key for authentication
    private var mrzKey: String? = null

    // Currently reading flag to prevent multiple concurrent attempts
    private val isProcessingTag = AtomicBoolean(false)

    // Reader mode state
    private var currentActivity: Activity? = null
    private var nfcAdapter: NfcAdapter? = null
    @Volatile private var isCancelled = false
    // Advanced by each startReading; every read keeps the value it started under on its own thread.
    @Volatile private var session = 0
    private val readSession = ThreadLocal<Int>()

    // Coroutine scope for I/O operations
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Data groups to read
    private val dataGroupsToRead = listOf(
        PassportService.EF_DG1.toShort(),   // MRZ data
        PassportService.EF_DG2.toShort(),   // Face image
        PassportService.EF_DG7.toShort(),   // Signature image
        PassportService.EF_DG11.toShort(),  // Additional personal details
        PassportService.EF_SOD.toShort()    // Document security object
    )

    // Data group names, also used as result keys
    private val dataGroupNames = mapOf(
        PassportService.EF_DG1.toShort() to "DG1",
        PassportService.EF_DG2.toShort() to "DG2",
        PassportService.EF_DG7.toShort() to "DG7",
        PassportService.EF_DG11.toShort() to "DG11",
        PassportService.EF_SOD.toShort() to "SOD"
    )

    // Required data groups (at minimum)
    private val requiredDataGroups = setOf(
        PassportService.EF_DG1.toShort(),
        PassportService.EF_DG2.toShort()
    )

    // ========== PUBLIC API ==========

    /**
     * Start reading NFC passport with the provided MRZ key.
     *
     * Enables reader mode on the activity to detect NFC tags.
     * Must be called while the activity is in the foreground.
     *
     * @param activity The activity hosting the NFC read screen (must be in foreground).
     * @param mrzKey Combined MRZ check sequence (document number + birth date + expiry date).
     *               Example: "L898902C<369080619406236"
     */
    fun startReading(activity: Activity, mrzKey: String) {
        // An empty key fails fast without changing isReading, progress or an earlier result.
        if (mrzKey.isEmpty()) {
            _error.value = NfcError.NoMrzKey
            return
        }

        this.mrzKey = mrzKey
        this.currentActivity = activity
        _isReading.value = true
        _error.value = null
        _readResult.value = null
        _progress.value = NfcReadProgress(phase = NfcReadPhase.WAITING)

        val adapter = NfcAvailability.getAdapter(activity)
        if (adapter == null) {
            _error.value = NfcError.NfcNotAvailable
            _isReading.value = false
            return
        }

        if (!adapter.isEnabled) {
            _error.value = NfcError.NfcDisabled
            _isReading.value = false
            return
        }

        // Enable reader mode
        nfcAdapter = adapter
        // A previous stopReading left this true, which would make the new tag callback bail out.
        session++
        isCancelled = false
        isProcessingTag.set(false)

        // Both ISO 14443 types are polled. Skipping the NDEF check keeps the platform from talking
        // to the chip before IsoDep does.
        val flags = NfcAdapter.FLAG_READER_NFC_A or
                NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or
                NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS

        val options = Bundle().apply {
            // The platform checks for tag presence only every 10 s, so its checks rarely
            // interleave with the long chip exchange.
            putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 10000)
        }

        adapter.enableReaderMode(activity, { tag ->
            handleTagDiscovered(tag)
        }, flags, options)

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[NfcReaderManager] Reader mode enabled, waiting for tag...")
        }
    }

    /**
     * Stop reading and disable reader mode.
     */
    fun stopReading() {
        // Set first so an in-flight read stops before its next data group and its errors are
        // suppressed. isProcessingTag is left for that read's finally block to clear.
        isCancelled = true
        try {
            currentActivity?.let { activity ->
                nfcAdapter?.disableReaderMode(activity)
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[NfcReaderManager] Error disabling reader mode: ${e.message}")
            }
        }
        _isReading.value = false
    }

    /**
     * Reset the reader state.
     */
    fun reset() {
        // stopReading runs first so reader mode is off before the activity and adapter references
        // are dropped.
        stopReading()
        _progress.value = NfcReadProgress()
        _error.value = null
        _readResult.value = null
        mrzKey = null
        currentActivity = null
        nfcAdapter = null
        isProcessingTag.set(false)
        isCancelled = false
    }

    // ========== TAG DISCOVERY ==========

    private fun handleTagDiscovered(tag: Tag) {
        // Prevent concurrent processing
        if (!isProcessingTag.compareAndSet(false, true)) {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[NfcReaderManager] Tag discovered but already processing, ignoring")
            }
            return
        }

        // The flag was just claimed, so it has to be released here or every later tag would be
        // ignored.
        if (isCancelled) {
            isProcessingTag.set(false)
            return
        }

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[NfcReaderManager] Tag discovered")
        }

        // The chip exchange runs on the IO dispatcher, so the reader mode callback returns at
        // once.
        val tagSession = session
        ioScope.launch {
            readSession.set(tagSession)
            processTag(tag)
        }
    }

    private fun processTag(tag: Tag) {
        val isoDep = IsoDep.get(tag)
        // A tag without IsoDep cannot be a passport chip. It is reported as TagLost and reader
        // mode is switched off.
        if (isoDep == null) {
            _error.value = NfcError.TagLost
            _isReading.value = false
            isProcessingTag.set(false)
            disableReaderMode()
            return
        }

        try {
            // Increase timeout for passport chip communication
            isoDep.timeout = 30000

            isoDep.connect()

            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[NfcReaderManager] IsoDep connected, timeout=${isoDep.timeout}ms")
            }

            // Update progress: authenticating
            _progress.value = _progress.value.copy(phase = NfcReadPhase.AUTHENTICATING)

            // Parse MRZ key
            val mrzKeyString = mrzKey!!
            val bacKey = parseMrzKey(mrzKeyString)

            // Initialize passport service
            val scuba = CardService.getInstance(isoDep)
            scuba.open()
            val service = PassportService(
                scuba,
                256,
                PassportService.DEFAULT_MAX_BLOCKSIZE,
                false,   // isSFIEnabled = false
                true     // shouldCheckMAC = true
            )
            service.open()

            // Try PACE authentication (preferred), fall back to BAC
            val isPACESupported = attemptPace(service, bacKey)

            // Select the e-passport LDS application
            service.sendSelectApplet(isPACESupported)

            // BAC fallback if PACE is not supported or failed
            if (!isPACESupported) {
                service.doBAC(bacKey)
            }

            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[NfcReaderManager] Authenticated (PACE=$isPACESupported)")
            }

            // Read all data groups
            readDataGroups(service)

        } catch (e: LinkageError) {
            // Class-load failures mean the org.jmrtd / net.sf.scuba / org.bouncycastle
            // jars are missing from the app's runtime classpath.
            if (!isStale()) {
                handleReadError(wrapLinkageError(e))
            }
        } catch (e: Exception) {
            if (!isStale()) {
                handleReadError(e)
            }
        } finally {
            // Runs on success, failure and cancel, so reader mode is off after every attempt and
            // startReading must be called again to retry. A read left over from an earlier session
            // leaves the flag and reader mode to the newer one.
            try { isoDep.close() } catch (_: Exception) {}
            if (readSession.get() == session) {
                isProcessingTag.set(false)
                disableReaderMode()
            }
        }
    }

    private fun isStale(): Boolean = isCancelled || readSession.get() != session

    // ========== AUTHENTICATION ==========

    private fun attemptPace(service: PassportService, key: BACKeySpec): Boolean {
        return try {
            val cardAccessFile = CardAccessFile(
                service.getInputStream(PassportService.EF_CARD_ACCESS, PassportService.DEFAULT_MAX_BLOCKSIZE)
            )
            val securityInfoCollection = cardAccessFile.securityInfos
            val paceInfos = securityInfoCollection.filterIsInstance<PACEInfo>()

            // Each PACEInfo is tried in turn. A failed attempt is swallowed so the next one gets a
            // chance, and the first success wins.
            for (paceInfo in paceInfos) {
                val success = runCatching {
                    service.doPACE(
                        key,
                        paceInfo.objectIdentifier,
                        PACEInfo.toParameterSpec(paceInfo.parameterId),
                        paceInfo.parameterId
                    )
                }.isSuccess
                if (success) return true
            }
            false
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[NfcReaderManager] PACE unavailable, using BAC: ${e.message}")
            }
            false
        }
    }

    // ========== DATA GROUP READING ==========

    private fun readDataGroups(passportService: PassportService) {
        val dataGroups = mutableMapOf<String, String>()
        var sodBase64: String? = null
        val totalGroups = dataGroupsToRead.size
        // Counts finished reads, including skipped optional ones. With 5 groups, progress shows 0,
        // 0.2, 0.4, 0.6, 0.8 before each read and 1 only on success.
        var completedGroups = 0

        _progress.value = _progress.value.copy(overallProgress = 0f, phase = NfcReadPhase.READING)

        for (code in dataGroupsToRead) {
            if (isStale()) {
                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[NfcReaderManager] Reading cancelled by user")
                }
                // A cancelled read publishes neither a result nor an error.
                return
            }

            val name = dataGroupNames[code] ?: continue
            val isRequired = code in requiredDataGroups

            // Update progress
            _progress.value = _progress.value.copy(
                overallProgress = completedGroups.toFloat() / totalGroups,
                currentDataGroup = name
            )

            try {
                if (SdkLogger.isEnabled) {
                    Log.d("DiditSDK", "[NfcReaderManager] Reading $name...")
                }

                // Read binary data
                val inputStream = passportService.getInputStream(
                    code,
                    PassportService.DEFAULT_MAX_BLOCKSIZE
                )
                // Each file is read fully into memory before being hex-encoded.
                val binaryData = inputStream.readBytes()

                // Convert to hex string
                val hexString = binaryData.toHexString()
                // SOD is kept out of the data group map and passed as the second field of the
                // result. It uses the same hex encoding as the groups.
                if (code == PassportService.EF_SOD.toShort()) {
                    sodBase64 = hexString
                } else {
                    dataGroups[name] = hexString
                }

                completedGroups++
                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[NfcReaderManager] Read $name: ${binaryData.size} bytes")
                }

            } catch (e: Exception) {
                // A failed DG1 or DG2 aborts the whole read through processTag's catch. A failed
                // optional group is skipped but still counted, so progress keeps advancing.
                if (isRequired) {
                    if (SdkLogger.isEnabled) {
                        Log.e("DiditSDK", "[NfcReaderManager] Failed to read required $name: ${e.message}")
                    }
                    throw e
                } else {
                    if (SdkLogger.isEnabled) {
                        Log.w("DiditSDK", "[NfcReaderManager] Failed to read optional $name: ${e.message}")
                    }
                    completedGroups++
                }
            }
        }

        // A read that was cancelled or left over from an earlier session publishes nothing.
        if (isStale()) return

        // Check if we have minimum required data
        if (dataGroups.containsKey("DG1") && dataGroups.containsKey("DG2")) {
            _progress.value = _progress.value.copy(overallProgress = 1f, phase = NfcReadPhase.SUCCESS)
            _readResult.value = NfcReadResult(dataGroups, sodBase64)
            _isReading.value = false

            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[NfcReaderManager] All data groups read successfully")
            }
        } else {
            _error.value = NfcError.DataReadFailed
            _isReading.value = false

            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[NfcReaderManager] Missing required data groups (DG1 or DG2)")
            }
        }
    }

    // ========== MRZ KEY PARSING ==========

    /**
     * Parse the MRZ key string to extract document details.
     *
     * MRZ key layout, parsed from the end:
     * - Document number followed by its check digit
     * - Birth date YYMMDD followed by its check digit (7 chars)
     * - Expiry date YYMMDD followed by its check digit (7 chars)
     */
    private fun parseMrzKey(mrzKey: String): BACKeySpec {
        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "[NfcReaderManager] Parsing MRZ key (length=${mrzKey.length})")
        }

        // Key must be at least 15 characters
        if (mrzKey.length < 15) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[NfcReaderManager] MRZ key too short: ${mrzKey.length}")
            }
            throw IllegalArgumentException("MRZ key too short: ${mrzKey.length} characters")
        }

        // Parse from the end (standard MRZ format)
        val expiryDate = mrzKey.substring(mrzKey.length - 7)  // Last 7 chars: YYMMDD + checkdigit
        // Fields are cut from the end, so the document number may be any length. For
        // "L898902C<369080619406236" (24 chars), the expiry block is "9406236" giving "940623",
        // the birth block is "6908061" giving "690806", and the first 10 chars "L898902C<3" lose
        // their check digit to give "L898902C<".
        val birthDate = mrzKey.substring(mrzKey.length - 14, mrzKey.length - 7)  // Previous 7 chars: YYMMDD + checkdigit

        val documentNumberRaw = mrzKey.substring(0, mrzKey.length - 14)
        // A one-char document part is kept whole, because stripping a check digit would leave it
        // empty.
        val documentNumber = if (documentNumberRaw.length > 1) {
            documentNumberRaw.substring(0, documentNumberRaw.length - 1)  // Remove last char (check digit)
        } else {
            documentNumberRaw
        }

        // Remove check digits (last char of each 7-char block)
        val expiryDateClean = expiryDate.substring(0, 6)
        val birthDateClean = birthDate.substring(0, 6)

        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "[NfcReaderManager] Parsed MRZ: docNum length=${documentNumber.length}, DOB length=${birthDateClean.length}, exp length=${expiryDateClean.length}")
        }

        return try {
            BACKey(documentNumber, birthDateClean, expiryDateClean)
        } catch (e: LinkageError) {
            throw wrapLinkageError(e)
        }
    }

    // ========== ERROR HANDLING ==========

    /**
     * Rewraps a failure to load JMRTD, SCUBA or Bouncy Castle classes into an
     * actionable error that names the missing runtime dependencies.
     */
    private fun wrapLinkageError(e: LinkageError): IllegalStateException =
        IllegalStateException(
            "NFC passport reading requires org.jmrtd/net.sf.scuba/org.bouncycastle " +
                "on the app's runtime classpath, but ${e.message ?: e.javaClass.name} " +
                "could not be loaded. Check your Gradle configuration for exclusions " +
                "on those dependencies.",
            e
        )

    private fun handleReadError(error: Exception) {
        _isReading.value = false

        // Branch order matters. CardServiceException messages are matched on keywords, and tag or
        // connection words win over auth words, so a message mentioning both maps to TagLost.
        val nfcError = when (error) {
            is TagLostException -> NfcError.TagLost
            is IOException -> NfcError.TagLost
            is CardServiceException -> {
                val msg = error.message?.lowercase() ?: ""
                when {
                    msg.contains("tag") || msg.contains("lost") || msg.contains("connection") ->
                        NfcError.TagLost
                    msg.contains("auth") || msg.contains("bac") || msg.contains("pace") ->
                        NfcError.AuthenticationFailed
                    else ->
                        NfcError.ReaderError(error.message ?: "Card service error")
                }
            }
            is IllegalArgumentException -> NfcError.NoMrzKey
            else -> NfcError.ReaderError(error.message ?: "Unknown NFC error")
        }

        _error.value = nfcError

        if (SdkLogger.isEnabled) {
            Log.e("DiditSDK", "[NfcReaderManager] Read error: ${error.message}")
        }
    }

    /**
     * Failures such as a destroyed activity are only logged, so cleanup in finally never throws.
     */
    private fun disableReaderMode() {
        try {
            currentActivity?.let { activity ->
                nfcAdapter?.disableReaderMode(activity)
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[NfcReaderManager] Error disabling reader mode: ${e.message}")
            }
        }
    }
}
