/*
 * Packs many unrelated helpers into one class, where the integer kind decides what first, second
 * and third hold. Each constructor sets kind and fills the slots for one use. Most methods cast
 * the slots to the types their use expects, so calling a method on a holder built for another kind
 * throws a ClassCastException or reads the wrong values. The flows include building and sending a
 * settings GET request, reading styled attributes, looking up or creating ViewModels, sniffing
 * media extractors, queuing DRM provisioning and handling upload results by kind. Several methods,
 * such as hasNextLine, extractStream, enqueue, loadFont and onListen, keep state in the slots
 * between calls.
 */
package app.holder

import analytics.AnalyticsWorker
import analytics.Flags
import analytics.NetworkCallback
import analytics.PendingUpload
import analytics.QueuedUpload
import analytics.UploadCallback
import analytics.UploadManager
import analytics.UploadStatus
import android.content.Context
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.SystemClock
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.LegacySavedStateHandleController
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import asserts.StateAsserts
import audio.AudioFormatInfo
import audio.AudioStage
import audio.SpeedChanger
import callbacks.CheckedCall
import callbacks.InvalidateCallback
import channel.EventEmitter
import channel.EventStreamHandler
import channel.Events
import checks.CountChecks
import collect.ImmutableSequence
import collect.ImmutableSequenceBuilder
import collect.SequenceTransforms
import com.google.android.gms.internal.measurement.MeasurementEvent
import com.google.android.gms.internal.measurement.MeasurementSource
import common.CommonHelpers
import common.InstallIdManager
import compat.ContextHelper
import concurrency.ThreadChecker
import concurrency.ThreadChecks
import concurrency.Workers
import datasource.DataReader
import drm.DrmSessionImpl
import drm.ProvisionTask
import drm.SessionManagerLink
import encoding.Encoder
import encoding.EncodingException
import encoding.ObjectEncoder
import errors.MediaParseException
import events.EventRecorder
import extraction.BufferedInput
import extraction.ExtractorFactory
import extraction.InputSource
import extraction.MediaExtractor
import extraction.OutputSink
import extraction.TrackSink
import extras.EmptyExtras
import extras.Extras
import extras.MutableExtras
import fontxml.FontXmlParser
import http.RequestFactory
import listeners.HolderListener
import loader.ExtensionConstructorSupplier
import location.ProviderChangeReceiver
import logging.CrashLogger
import media.MimeTypeUtil
import media.SharedCalls
import media.StreamFormat
import media.StreamFormatBuilder
import naming.ExtractorNameFunction
import network.HttpResult
import platform.AppContextHolder
import playback.SilenceSkipper
import protobuf.ProtobufWriter
import queuefile.EntryReader
import queuefile.EntryStream
import report.BuildIdInfo
import res.CompatResources
import runtime.TransportTarget
import scheduling.ScheduleConfig
import section.SectionConsumer
import section.TrackIds
import settings.SettingsRequestData
import source.LoadEventIds
import text.TextJoiner
import transport.DeliveryPriority
import typeface.TypefaceLoader
import util.ByteReader
import util.TimestampMapper
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Serializable
import java.io.UnsupportedEncodingException
import java.lang.reflect.Constructor
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.ArrayDeque
import java.util.Locale
import java.util.Objects
import java.util.Queue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParserException

/**
 * Shared holder whose three slots ([first], [second], [third]) hold different values
 * depending on [kind].
 */
open class TaggedHolder :
    SectionConsumer, EventStreamHandler, UploadCallback, NetworkCallback, EntryReader, Cloneable {

    /**
     * Selects the meaning of the three slots. Only onComplete and clone branch on it directly;
     * every other method assumes the slots already hold the types it needs.
     */
    @JvmField
    var kind: Int = 0

    /**
     * Primary slot, for example the Context for attribute reading, the ViewModelStore, the
     * settings URL or the set of sessions waiting for provisioning.
     */
    @JvmField
    var first: Any? = null

    /**
     * Secondary slot, for example the TypedArray, the ViewModel factory, the query map, the chosen
     * extractor or the session currently being provisioned.
     */
    @JvmField
    var second: Any? = null

    /**
     * Tertiary slot, often filled lazily or used as a cache: the look-ahead line in hasNextLine,
     * the reused TypedValue in loadFont, the registered receiver in onListen or the header map.
     */
    @JvmField
    var third: Any? = null

    /**
     * Only kind 16 gets populated slots here: two blank events and an empty list that clone()
     * appends to. Every other kind starts with all slots null.
     */
    constructor(kind: Int) {
        this.kind = kind
        if (kind == 16) {
            first = MeasurementEvent("", 0L, null)
            second = MeasurementEvent("", 0L, null)
            third = ArrayList<Any?>()
        }
    }

    constructor(kind: Int, variant: Int) {
        this.kind = kind
    }

    /**
     * Kind 11 stores the context in first and the two fixed key strings from the companion in
     * second and third.
     */
    constructor(context: Context?) {
        kind = 11
        second = CALLBACK_DISPATCHER_HANDLE_KEY
        third = CALLBACK_HANDLE_KEY
        first = context
    }

    /**
     * Kind 0 pairs a Context with the TypedArray obtained from it. The attribute getters read
     * second, and the color and drawable getters resolve resource ids through first.
     */
    constructor(context: Context?, typedArray: TypedArray?) {
        kind = 0
        first = context
        second = typedArray
    }

    constructor(store: ViewModelStore, factory: ViewModelProvider.Factory?) : this(store, factory, 0)

    /**
     * Delegates with EmptyExtras, so ViewModels created through this path receive only the key
     * that getOrCreateViewModel adds to the extras.
     */
    constructor(store: ViewModelStore, factory: ViewModelProvider.Factory?, variant: Int) :
        this(store, factory, EmptyExtras.INSTANCE)

    /**
     * Kind 2 holds what getOrCreateViewModel reads: the store for lookup and storage, the factory
     * for creation, and the default extras copied into each creation request.
     */
    constructor(
        store: ViewModelStore,
        factory: ViewModelProvider.Factory?,
        defaultCreationExtras: Extras,
    ) {
        kind = 2
        first = store
        second = factory
        third = defaultCreationExtras
    }

    /**
     * Uses the owner's default creation extras only when the owner implements
     * HasDefaultViewModelProviderFactory. Any other owner falls back to EmptyExtras.
     */
    constructor(owner: ViewModelStoreOwner, factory: ViewModelProvider.NewInstanceFactory?) : this(
        owner.viewModelStore,
        factory,
        if (owner is HasDefaultViewModelProviderFactory) {
            owner.defaultViewModelCreationExtras
        } else {
            EmptyExtras.INSTANCE
        },
    )

    /**
     * Kind 1 keeps the callback in first, with a CopyOnWriteArrayList in second and a HashMap in
     * third.
     */
    constructor(invalidateCallback: InvalidateCallback?) {
        kind = 1
        second = CopyOnWriteArrayList<Any?>()
        third = HashMap<Any?, Any?>()
        first = invalidateCallback
    }

    /**
     * Kind 16 keeps the given event in first and the result of its clone() in second, plus an
     * empty list for further events. clone() of the holder rebuilds through this constructor, so
     * second is produced again rather than shared.
     */
    constructor(event: MeasurementEvent) {
        kind = 16
        first = event
        second = event.clone()
        third = ArrayList<Any?>()
    }

    /**
     * Kind 22 creates a listener tied to this holder, keeps it in third and adds it to the source
     * before the constructor returns.
     */
    constructor(source: MeasurementSource, owner: AppContextHolder?) {
        kind = 22
        first = owner
        second = source
        val listener = HolderListener(1, this)
        third = listener
        source.addListener(listener)
    }

    /**
     * Kind 8 prepares for createExtractor. first supplies the constructor, and the AtomicBoolean
     * in second records a failed class lookup so that the lookup is not tried again.
     */
    constructor(supplier: ExtensionConstructorSupplier?) {
        kind = 8
        first = supplier
        second = AtomicBoolean(false)
    }

    /**
     * Generic setup with an unusual argument order: extra goes to third, while primary and
     * secondary go to first and second. Kinds 18 and 19, which onComplete reads, have no dedicated
     * constructor, so they come from these generic forms or from direct field writes.
     */
    constructor(extra: Any?, primary: Serializable?, secondary: Any?, kind: Int) {
        this.kind = kind
        first = primary
        second = secondary
        third = extra
    }

    /**
     * Uses the same slot mapping as the four-argument form, but here the extra argument comes
     * third in the parameter list.
     */
    constructor(primary: Any?, secondary: Serializable?, extra: Any?, kind: Int, variant: Int) {
        this.kind = kind
        first = primary
        second = secondary
        third = extra
    }

    /**
     * Kind 9 serves the section consumer. first starts as a format that carries only the
     * normalized sample MIME type. init() publishes it to a track, and consume() replaces it when
     * the subsample offset changes.
     */
    constructor(mimeType: String?) {
        kind = 9
        val builder = StreamFormatBuilder()
        builder.sampleMimeType = MimeTypeUtil.normalizeMimeType(mimeType)
        first = StreamFormat(builder)
    }

    constructor(url: String?, requestFactory: RequestFactory?) : this(url, requestFactory, 0)

    /**
     * Kind 27 serves parseSettingsResponse: first is the URL named in its log messages, second is
     * the request factory and third is the default logger. A null URL throws after kind is already
     * set to 27 but before any slot is filled.
     */
    constructor(url: String?, requestFactory: RequestFactory?, variant: Int) {
        val logger = CrashLogger.DEFAULT
        kind = 27
        if (url == null) {
            throw IllegalArgumentException("url must not be null.")
        }
        third = logger
        second = requestFactory
        first = url
    }

    /**
     * Kind 26 serves fetchSettings: first is the base URL, second is the query map passed to
     * appendQuery, and third is a fresh header map that putHeader fills.
     */
    constructor(url: String?, queryParams: HashMap<*, *>?) {
        kind = 26
        first = url
        second = queryParams
        third = HashMap<String, String>()
    }

    /**
     * Kind 14 stores the recorder in first, the factory in second and the name in third.
     */
    constructor(name: String?, recorder: EventRecorder?, factory: ViewModelProvider.NewInstanceFactory?) {
        kind = 14
        third = name
        first = recorder
        second = factory
    }

    /**
     * Kind 6 serves hasNextLine and nextLine. Lines queued in second are served before the reader
     * in first, and third holds a line that has been looked ahead but not yet returned.
     */
    constructor(queue: ArrayDeque<String>?, reader: BufferedReader?) {
        kind = 6
        second = queue
        first = reader
    }

    /**
     * Kind 7 serves extractStream: first is the factory, second later holds the chosen extractor,
     * and third holds the current buffered input.
     */
    constructor(detector: ExtractorFactory?) {
        kind = 7
        first = detector
    }

    /**
     * Kind 23 detects the development platform. A nonzero id from the string resource lookup sets
     * first to one fixed platform name and second to that resource's text. Otherwise, if a
     * specific asset opens, first gets a different name and second stays null. If the asset is
     * missing or assets are unavailable, both slots are null. Verbose logging happens only when
     * the log tag allows it.
     */
    constructor(owner: AppContextHolder) {
        kind = 23
        third = owner
        val resourceId = CommonHelpers.getResourceId(
            owner.context,
            "com.google.firebase.crashlytics.unity_version",
            "string",
        )
        val message: String
        if (resourceId == 0) {
            // Opening the asset only tests that it exists. The stream is closed at once, and an
            // IOException means this platform is not detected.
            if (owner.context.assets != null) {
                try {
                    val stream = owner.context.assets.open("flutter_assets/NOTICES.Z")
                    stream?.close()
                } catch (e: IOException) {
                    first = null
                    second = null
                    return
                }
                first = "Flutter"
                second = null
                if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                    message = "Development platform is: Flutter"
                    Log.v("FirebaseCrashlytics", message, null)
                    return
                }
                return
            }
            first = null
            second = null
            return
        }
        first = "Unity"
        second = owner.context.resources.getString(resourceId)
        message = "Unity Editor version is: " + second
        if (!Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
            return
        }
        Log.v("FirebaseCrashlytics", message, null)
    }

    constructor(owner: AppContextHolder, variant: Int) : this(owner)

    /**
     * Kind 5 serves enqueue and failAll: first is the set of sessions awaiting provisioning,
     * second is the session currently provisioning, and third is the manager link.
     */
    constructor(manager: SessionManagerLink?) {
        kind = 5
        third = manager
        first = HashSet<Any?>()
    }

    /**
     * Adds a fresh silence skipper and a speed changer reset by newSpeedChanger to neutral speed
     * and pitch.
     */
    constructor(processors: Array<AudioStage>) : this(processors, SilenceSkipper(), newSpeedChanger())

    /**
     * Kind 4 builds the stage chain with the caller's processors first and the skipper and speed
     * changer appended. For example, with 3 processors the array has 5 entries, and indices 3 and
     * 4 hold the skipper and the speed changer. second and third also keep direct references to
     * those two stages.
     */
    constructor(processors: Array<AudioStage>, skipper: SilenceSkipper, speedChanger: SpeedChanger) {
        kind = 4
        val stages = arrayOfNulls<AudioStage>(processors.size + 2)
        first = stages
        System.arraycopy(processors, 0, stages, 0, processors.size)
        second = skipper
        third = speedChanger
        stages[processors.size] = skipper
        stages[processors.size + 1] = speedChanger
    }

    companion object {
        /**
         * Fixed key strings stored in second and third of kind 11 holders.
         */
        private const val CALLBACK_DISPATCHER_HANDLE_KEY =
            "com.dexterous.flutterlocalnotifications.CALLBACK_DISPATCHER_HANDLE_KEY"
        private const val CALLBACK_HANDLE_KEY =
            "com.dexterous.flutterlocalnotifications.CALLBACK_HANDLE_KEY"

        /**
         * Obtains a TypedArray, passing defStyle as the style attribute and 0 as the default style
         * resource, and wraps it in a kind 0 holder. The array stays in use until
         * recycleAttributes is called.
         */
        @JvmStatic
        fun fromAttributes(
            context: Context,
            set: AttributeSet?,
            attrs: IntArray?,
            defStyle: Int,
        ): TaggedHolder = TaggedHolder(
            context,
            context.obtainStyledAttributes(set, attrs, defStyle, 0),
        )

        /**
         * Fills the header map in third of a kind 26 holder from the request data. Headers whose
         * value is null are skipped by putHeader, so they are simply absent. The install id
         * provider must be an InstallIdManager, or the cast throws.
         */
        @JvmStatic
        fun addCrashlyticsHeaders(headers: TaggedHolder, data: SettingsRequestData) {
            putHeader(headers, "X-CRASHLYTICS-GOOGLE-APP-ID", data.googleAppId)
            putHeader(headers, "X-CRASHLYTICS-API-CLIENT-TYPE", "android")
            putHeader(headers, "X-CRASHLYTICS-API-CLIENT-VERSION", "19.4.0")
            putHeader(headers, "Accept", "application/json")
            putHeader(headers, "X-CRASHLYTICS-DEVICE-MODEL", data.deviceModel)
            putHeader(headers, "X-CRASHLYTICS-OS-BUILD-VERSION", data.osBuildVersion)
            putHeader(headers, "X-CRASHLYTICS-OS-DISPLAY-VERSION", data.osDisplayVersion)
            val installIdProvider = data.installIdProvider
            putHeader(
                headers,
                "X-CRASHLYTICS-INSTALLATION-ID",
                (installIdProvider as InstallIdManager).getInstallIds().crashlyticsInstallId,
            )
        }

        /**
         * Writes into third as a mutable map. A null value leaves any existing entry for the key
         * unchanged; it does not remove it.
         */
        @JvmStatic
        fun putHeader(headers: TaggedHolder, key: String?, value: String?) {
            if (value != null) {
                (headers.third as MutableMap<String?, String?>)[key] = value
            }
        }

        /**
         * Joins entries as key=value pairs separated by '&', URL-encoding only the values (keys go
         * in raw) and leaving a null value empty. For example, {a: "x y", b: null} gives
         * "a=x+y&b=". The base then gets '?' if it has none, '&' if it already has a query that
         * does not end in '&', or nothing. The map needs at least one entry, because the first
         * entry is read before any hasNext check.
         */
        @JvmStatic
        @Throws(UnsupportedEncodingException::class)
        fun appendQuery(baseUrl: String, query: Map<String, String?>): String {
            val builder = StringBuilder()
            val iterator = query.entries.iterator()
            var entry = iterator.next()
            builder.append(entry.key).append("=")
            val value = entry.value
            if (value != null) {
                builder.append(URLEncoder.encode(value, "UTF-8"))
            }
            while (iterator.hasNext()) {
                entry = iterator.next()
                builder.append("&").append(entry.key).append("=")
                val entryValue = entry.value
                if (entryValue != null) {
                    builder.append(URLEncoder.encode(entryValue, "UTF-8"))
                }
            }
            val str = builder.toString()
            if (str.isEmpty()) {
                return baseUrl
            }
            return if (baseUrl.contains("?")) {
                if (!baseUrl.endsWith("&")) {
                    baseUrl.plus("&").plus(str)
                } else {
                    baseUrl.plus(str)
                }
            } else {
                baseUrl.plus("?").plus(str)
            }
        }

        /**
         * Always sets build_version, display_version, and source (as its toString()). instance is
         * added only for a non-empty id, so a null or empty id leaves the key out entirely.
         */
        @JvmStatic
        fun buildReportParams(report: SettingsRequestData): HashMap<String, String?> {
            val params = HashMap<String, String?>()
            params["build_version"] = report.buildVersion
            params["display_version"] = report.displayVersion
            params["source"] = report.source.toString()
            val firInstallationId = report.instanceId
            if (!TextUtils.isEmpty(firInstallationId)) {
                params["instance"] = firInstallationId
            }
            return params
        }

        /**
         * Resets a speed changer to neutral: speed and pitch are 1.0, all four formats are
         * NOT_SET, every buffer is the shared EMPTY_BUFFER, and the pending output sample rate is
         * -1.
         */
        private fun newSpeedChanger(): SpeedChanger {
            val speedChanger = SpeedChanger()
            speedChanger.speed = 1.0f
            speedChanger.pitch = 1.0f
            val notSet = AudioFormatInfo.NOT_SET
            speedChanger.pendingInputFormat = notSet
            speedChanger.pendingOutputFormat = notSet
            speedChanger.inputFormat = notSet
            speedChanger.outputFormat = notSet
            val emptyBuffer = AudioStage.EMPTY_BUFFER
            speedChanger.buffer = emptyBuffer
            speedChanger.shortBuffer = emptyBuffer.asShortBuffer()
            speedChanger.outputBuffer = emptyBuffer
            speedChanger.pendingOutputSampleRate = -1
            return speedChanger
        }
    }

    /**
     * This and the following accessors apply only to kind 0 holders and pass straight through to
     * the TypedArray in second. None of them may be used after recycleAttributes.
     */
    fun hasAttribute(index: Int): Boolean = (second as TypedArray).hasValue(index)

    /**
     * Returns the TypedArray to the system. The holder still keeps the reference, so the attribute
     * getters must not be called afterwards.
     */
    fun recycleAttributes() {
        (second as TypedArray).recycle()
    }

    fun getBooleanAttr(index: Int, default: Boolean): Boolean =
        (second as TypedArray).getBoolean(index, default)

    fun getIntAttr(index: Int, default: Int): Int =
        (second as TypedArray).getInt(index, default)

    fun getDimensionPixelOffsetAttr(index: Int, default: Int): Int =
        (second as TypedArray).getDimensionPixelOffset(index, default)

    fun getDimensionPixelSizeAttr(index: Int, default: Int): Int =
        (second as TypedArray).getDimensionPixelSize(index, default)

    fun getResourceIdAttr(index: Int, default: Int): Int =
        (second as TypedArray).getResourceId(index, default)

    fun getStringAttr(index: Int): String? =
        (second as TypedArray).getString(index)

    fun getTextAttr(index: Int): CharSequence? =
        (second as TypedArray).getText(index)

    /**
     * First tries to resolve the attribute's resource id through CompatResources with the stored
     * Context. It falls back to the TypedArray's own list when the attribute is missing, the id is
     * 0, or the compat lookup returns null.
     */
    fun getColorStateListAttr(index: Int): ColorStateList? {
        val a = second as TypedArray
        val hasValue = a.hasValue(index)
        if (hasValue) {
            val resourceId = a.getResourceId(index, 0)
            if (resourceId != 0) {
                val list = CompatResources.getColorStateList(first as Context, resourceId)
                if (list != null) {
                    return list
                }
            }
        }
        return a.getColorStateList(index)
    }

    /**
     * Unlike the color variant, a nonzero resource id returns whatever CompatResources gives, even
     * null. Only a missing attribute or an id of 0 falls back to the TypedArray.
     */
    fun getDrawableAttr(index: Int): Drawable? {
        val a = second as TypedArray
        val hasValue = a.hasValue(index)
        if (hasValue) {
            val resourceId = a.getResourceId(index, 0)
            if (resourceId != 0) {
                return CompatResources.getDrawable(first as Context, resourceId)
            }
        }
        return a.getDrawable(index)
    }

    /**
     * Returns -1 while third is null, that is before extractStream has stored an input.
     */
    fun getCurrentInputPosition(): Long =
        (third as InputSource?)?.getPosition() ?: -1L

    /**
     * hasNextLine leaves the next line in third. Clearing it here makes the following call fetch a
     * new line. Throws NoSuchElementException once both the queue and the reader are exhausted.
     */
    @Throws(IOException::class)
    fun nextLine(): String {
        if (!hasNextLine()) {
            throw NoSuchElementException()
        }
        val line = third as String
        third = null
        return line
    }

    /**
     * Look-ahead that can be called repeatedly: it returns true at once if a line is already
     * buffered in third. Otherwise it takes the next queued line as is, even if blank, or reads
     * until it finds a non-blank line. Reader lines are trimmed of all characters up to and
     * including space, so "  ab \t" becomes "ab".
     */
    @Throws(IOException::class)
    fun hasNextLine(): Boolean {
        if (third as String? != null) {
            return true
        }

        if (!(second as Queue<String>).isEmpty()) {
            third = (second as Queue<String>).poll()!!
            return true
        }

        var trimmed: String
        do {
            val line = (first as BufferedReader).readLine()
            // third briefly holds the raw line or null. A null at end of stream leaves nothing
            // buffered for nextLine.
            third = line
            if (line == null) {
                return false
            }
            trimmed = line.trim { it <= ' ' }
            third = trimmed
        } while (trimmed.isEmpty())
        return true
    }

    /**
     * This and setPriority reject null when called, so buildTransportTarget only reports values
     * that were never set.
     */
    fun setBackendName(backendName: String?) {
        if (backendName == null) {
            throw NullPointerException("Null backendName")
        }
        first = backendName
    }

    fun setPriority(priority: DeliveryPriority?) {
        if (priority == null) {
            throw NullPointerException("Null priority")
        }
        third = priority
    }

    /**
     * Collects every missing required value before failing, so one exception names them all, for
     * example "Missing required properties: backendName priority". The byte array in second is not
     * required and may be null.
     */
    fun buildTransportTarget(): TransportTarget {
        val sb = StringBuilder()
        val base = first as String?
        if (base == null) {
            sb.append(" backendName")
        }
        val priority = third as DeliveryPriority?
        if (priority == null) {
            sb.append(" priority")
        }
        if (sb.isNotEmpty()) {
            throw IllegalStateException("Missing required properties:".plus(sb))
        }

        return TransportTarget(base, second as ByteArray?, priority)
    }

    /**
     * Requires a Long delta in first, a Long maximum delay in second and a set of flags in third.
     * With only delta set, it throws "Missing required properties: maxAllowedDelay flags".
     */
    fun buildScheduleConfig(): ScheduleConfig {
        val sb = StringBuilder()
        val delta = first as Long?
        if (delta == null) {
            sb.append(" delta")
        }
        val max = second as Long?
        if (max == null) {
            sb.append(" maxAllowedDelay")
        }
        val flags = third as Set<*>?
        if (flags == null) {
            sb.append(" flags")
        }
        if (sb.isNotEmpty()) {
            throw IllegalStateException("Missing required properties:".plus(sb))
        }

        return ScheduleConfig(delta, max, flags)
    }

    /**
     * Returns at once when all three strings are present. Otherwise it checks each slot again to
     * list the missing ones in the exception message, in the order arch, libraryName, buildId.
     */
    fun buildLibraryInfo(): BuildIdInfo {
        val arch = first as String?
        if (arch != null) {
            val libraryName = second as String?
            if (libraryName != null) {
                val buildId = third as String?
                if (buildId != null) {
                    return BuildIdInfo(arch, libraryName, buildId)
                }
            }
        }
        val sb = StringBuilder()
        if (first as String? == null) {
            sb.append(" arch")
        }
        if (second as String? == null) {
            sb.append(" libraryName")
        }
        if (third as String? == null) {
            sb.append(" buildId")
        }
        throw IllegalStateException("Missing required properties:".plus(sb))
    }

    /**
     * Only status codes 200 to 203 are parsed. Any other code logs an error naming the URL in
     * first and returns null. A body that fails JSON parsing is logged as a warning with its text
     * and also yields null.
     */
    fun parseSettingsResponse(response: HttpResult): JSONObject? {
        val logger = third as CrashLogger
        val responseCode = response.code
        StringBuilder().append("Settings response code was: ").append(responseCode)
            .let { logger.verbose(it.toString()) }
        return if (responseCode != 200 && responseCode != 201 &&
            responseCode != 202 && responseCode != 203
        ) {
            logger.error("Settings request failed; (status: ".plus(responseCode)
                .plus(") from ").plus(first as String?), null)
            null
        } else {
            val string = response.body
            try {
                JSONObject(string)
            } catch (e: Exception) {
                logger.warn("Failed to parse settings JSON from "
                    .plus(first as String?), e)
                logger.warn("Settings response ".plus(string), null)
                null
            }
        }
    }

    /**
     * First calls ThreadChecker with the blocking-worker check. It builds the URL from first and
     * second, adds every header from third, and reads the whole body as UTF-8 in 8192-character
     * chunks. The stream is closed and the connection disconnected both after success and before
     * an exception is rethrown. Read and connect timeouts are 10 seconds each.
     */
    @Throws(IOException::class)
    fun fetchSettings(): HttpResult {
        ThreadChecker.check(CheckedCall(3, Workers.blocking), ThreadChecks.EXPECTED_BLOCKING)
        var body: String? = null
        var urlConnection: HttpsURLConnection? = null
        var inputStream: InputStream? = null
        val responseCode = try {
            val url = appendQuery(
                first as String,
                second as Map<String, String?>,
            )
            val message = "GET Request URL: $url"
            if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                Log.v("FirebaseCrashlytics", message, null)
            }
            urlConnection = URL(url).openConnection() as HttpsURLConnection
            urlConnection.readTimeout = 10_000
            urlConnection.connectTimeout = 10_000
            urlConnection.requestMethod = "GET"
            for (header in (third as Map<String, String>).entries) {
                urlConnection.addRequestProperty(header.key, header.value)
            }
            urlConnection.connect()
            // The status is read before the body. For statuses of 400 and above,
            // HttpsURLConnection.getInputStream throws, so such responses leave through the catch
            // block as an exception.
            val code = urlConnection.responseCode
            inputStream = urlConnection.inputStream
            if (inputStream != null) {
                val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                val buffer = CharArray(8192)
                val builder = StringBuilder()
                var read: Int
                while (reader.read(buffer).also { read = it } != -1) {
                    builder.append(buffer, 0, read)
                }
                body = builder.toString()
            }
            code
        } catch (th: Throwable) {
            inputStream?.close()
            urlConnection?.disconnect()
            throw th
        }
        inputStream?.close()
        urlConnection?.disconnect()
        return HttpResult(body, responseCode)
    }

    /**
     * Wraps the input at the given position and length and stores it in third on every call. The
     * extractor is chosen only once: later calls reuse second and only replace the input. With
     * exactly one candidate it is taken without sniffing. With any other count, each candidate
     * sniffs in order and the first to accept wins, and an EOFException counts as a rejection.
     * Zero candidates, or no acceptance, ends in a MediaParseException that lists the extractor
     * names. init(output) runs only on the call that makes the choice.
     */
    fun extractStream(
        input: DataReader?,
        uri: Uri?,
        responseHeaders: Map<String, List<String>>?,
        position: Long,
        length: Long,
        output: OutputSink?,
    ) {
        val extractorInput = BufferedInput(input, position, length)
        third = extractorInput
        if (second as MediaExtractor? != null) {
            return
        }
        val extractors = (first as ExtractorFactory).createExtractors(uri, responseHeaders)
        CountChecks.checkNonnegative("expectedSize", extractors.size)
        val sniffFailures = ImmutableSequenceBuilder(extractors.size)
        when {
            extractors.size != 1 -> {
                for (currentExtractor in extractors) {
                    try {
                        if (currentExtractor.sniff(extractorInput)) {
                            second = currentExtractor
                            break
                        }
                        sniffFailures.addAll(currentExtractor.getSniffFailureDetails())
                    } catch (e: EOFException) {
                        // The input ended while sniffing; move on to the next extractor.
                    } finally {
                        // After each attempt the read position must be unchanged unless an
                        // extractor was accepted. The peek position is rewound so the next
                        // candidate sniffs from the same start.
                        StateAsserts.checkState(
                            second as MediaExtractor? != null || extractorInput.position == position,
                        )
                        extractorInput.peekPosition = 0
                    }
                }
                if (second as MediaExtractor? == null) {
                    val message = "None of the available extractors (" +
                        TextJoiner.on(", ").join(
                            SequenceTransforms.transform(
                                ExtractorNameFunction(4),
                                ImmutableSequence.copyOfArray(extractors),
                            ),
                        ) +
                        ") could read the stream."
                    Objects.requireNonNull(uri)
                    val failures = sniffFailures.build()
                    val exception = MediaParseException(message, null, false, 1)
                    ImmutableSequence.copyOf(failures)
                    throw exception
                }
            }
            else -> second = extractors[0]
        }
        (second as MediaExtractor).init(output)
    }

    /**
     * Every session joins the waiting set in first. Only a session that arrives while none is
     * active becomes second and starts a provisioning request; later sessions only join the set.
     * The request goes to the session's handler as message 1, with a fresh load id and the current
     * elapsed time.
     */
    fun enqueue(session: DrmSessionImpl) {
        val set = first as MutableSet<DrmSessionImpl>
        set.add(session)
        if (second as DrmSessionImpl? != null) {
            return
        }
        second = session
        val request = session.mediaDrm.getProvisionRequest()
        session.currentProvisionRequest = request
        val handler = session.requestHandler
        Objects.requireNonNull(request)
        handler.obtainMessage(
            1,
            ProvisionTask(
                LoadEventIds.idSource.getAndIncrement(),
                true,
                SystemClock.elapsedRealtime(),
                request,
            ),
        ).sendToTarget()
    }

    /**
     * Clears the active session and empties the set before notifying anyone. It iterates over a
     * snapshot, so callbacks that change the set do not disturb the loop. Each session receives
     * the exception with 1 when flowManaged is true and 3 otherwise.
     */
    fun failAll(exception: Exception?, flowManaged: Boolean) {
        second = null
        val snapshot = ImmutableSequence.copyOf(first as Set<*>)
        (first as MutableSet<*>).clear()
        val iterator = snapshot.listIterator(0)
        while (iterator.hasNext()) {
            val request = iterator.next() as DrmSessionImpl
            request.onProvisionError(
                exception,
                when {
                    flowManaged -> 1
                    else -> 3
                },
            )
        }
    }

    /**
     * Builds a writer over output from the encoder map in first, the map in second and the
     * fallback encoder in third. It then encodes value with the encoder registered for its exact
     * runtime class, so a subclass does not match its superclass's entry. A null value writes
     * nothing, and a class with no encoder throws EncodingException.
     */
    @Throws(IOException::class)
    fun encodeValue(value: Any?, output: ByteArrayOutputStream?) {
        val encoders = first as Map<Class<*>, ObjectEncoder>
        val writerContext = ProtobufWriter(
            output,
            encoders,
            second as Map<*, *>,
            third as ObjectEncoder?,
        )
        if (value == null) {
            return
        }
        val encoder: Encoder? = encoders[value.javaClass]
        if (encoder != null) {
            encoder.encode(value, writerContext)
        } else {
            throw EncodingException("No encoder for ".plus(value.javaClass))
        }
    }

    /**
     * Returns an existing instance of modelClass stored under key as is. Before that, it
     * reattaches saved-state handles when the factory is a SavedStateViewModelFactory with a
     * lifecycle. Otherwise it creates a model with the default extras plus the key and stores it
     * under key, and any previous occupant of that key is cleared.
     */
    fun <T : ViewModel> getOrCreateViewModel(modelClass: Class<T>, key: String): ViewModel {
        val store = first as ViewModelStore
        val previousVM = store.map[key]
        // isInstance is false for null, so both a missing key and a key holding another class lead
        // to creation.
        if (modelClass.isInstance(previousVM)) {
            val factory = second as ViewModelProvider.Factory?
            val requeryFactory = if (factory is SavedStateViewModelFactory) factory else null
            if (requeryFactory != null) {
                val model = previousVM!!
                val lifecycle = requeryFactory.lifecycle
                if (lifecycle != null) {
                    LegacySavedStateHandleController.attachHandleIfNeeded(
                        model,
                        requeryFactory.savedStateRegistry!!,
                        lifecycle,
                    )
                }
            }
            return previousVM as ViewModel
        }

        val creationExtras = MutableExtras(third as Extras)
        creationExtras.map.put(ViewModelProvider.VIEW_MODEL_KEY, key)
        // AbstractMethodError means the factory class has no implementation of the extras-taking
        // create, so creation falls back to create(modelClass).
        val created = try {
            (second as ViewModelProvider.Factory).create(modelClass, creationExtras)
        } catch (e: AbstractMethodError) {
            (second as ViewModelProvider.Factory).create(modelClass)
        }
        val currentStore = first as ViewModelStore
        // put returns the entry being replaced, if any, and clear() is called on it.
        currentStore.map.put(key, created)?.clear()
        return created
    }

    /**
     * Reads the font resource id from the TypedArray and returns null when the attribute is absent
     * or the context is restricted. The path is resolved through a TypedValue reused from third,
     * and paths outside res/ are reported as failures through the callback. A cached typeface is
     * reported as loaded and returned. An .xml path is parsed as a font family and handed to
     * createFromFontFamily, and any other file is loaded, cached under the same uid key and
     * reported. Parse and I/O errors are logged, reported as failures, and return null.
     */
    fun loadFont(
        index: Int,
        style: Int,
        fontCallback: FontLoadCallback,
    ): Typeface? {
        val resourceId = (second as TypedArray).getResourceId(index, 0)
        var typeface: Typeface? = null
        if (resourceId == 0) {
            // If the attribute was not specified, the id returned will be 0.
            // In that case return null as we don't default to any font.
            return null
        }
        // third lazily caches one TypedValue so that later calls reuse it. Its contents are
        // overwritten on each call.
        if (third as TypedValue? == null) {
            third = TypedValue()
        }
        val context = first as Context
        val value = third as TypedValue
        if (!context.isRestricted) {
            val resources = context.resources
            resources.getValue(resourceId, value, /* resolveRefs= */ true)
            val string = value.string
                ?: throw Resources.NotFoundException(
                    "Resource \"" + resources.getResourceName(resourceId) + "\" (" +
                        Integer.toHexString(resourceId) + ") is not a Font: " + value,
                )
            val path = string.toString()
            if (!path.startsWith("res/")) {
                fontCallback.notifyFailed()
            } else {
                val assetCookie = value.assetCookie
                val cache = TypefaceLoader.fontCache
                var loaded = cache.get(
                    TypefaceLoader.createResourceUid(resources, resourceId, path, assetCookie, style),
                ) as Typeface?
                if (loaded == null) {
                    var message = "Failed to read xml resource "
                    val exception: Exception = try {
                        // Lowercasing with the default locale means a name ending in ".XML" is
                        // also treated as a family file.
                        if (path.lowercase(Locale.getDefault()).endsWith(".xml")) {
                            val family = FontXmlParser.parse(resources.getXml(resourceId), resources)
                            if (family == null) {
                                Log.e("ResourcesCompat", "Failed to find font-family tag")
                                fontCallback.notifyFailed()
                                return typeface
                            }
                            // The font family path returns whatever the loader produces, without
                            // putting it into the cache here.
                            return TypefaceLoader.createFromFontFamily(
                                context, family, resources, resourceId, path,
                                value.assetCookie, style, fontCallback,
                            )
                        }
                        val fileCookie = value.assetCookie
                        loaded = TypefaceLoader.impl.createFromResourcesFontFile(
                            context, resources, resourceId, path, style,
                        )
                        if (loaded != null) {
                            cache.put(
                                TypefaceLoader.createResourceUid(resources, resourceId, path, fileCookie, style),
                                loaded,
                            )
                        }
                        if (loaded != null) {
                            fontCallback.notifyLoaded(loaded)
                        } else {
                            fontCallback.notifyFailed()
                        }
                        return loaded
                    } catch (e: XmlPullParserException) {
                        message = "Failed to parse xml resource "
                        e
                    } catch (e: IOException) {
                        e
                    }
                    Log.e("ResourcesCompat", message + path, exception)
                    fontCallback.notifyFailed()
                    return typeface
                }
                fontCallback.notifyLoaded(loaded)
                typeface = loaded
            }
        }
        // Font retrieval is not supported when the context is restricted.
        // In that case return null.
        return typeface
    }

    /**
     * Resolves the constructor while holding the lock on the AtomicBoolean in second. Once a
     * ClassNotFoundException has set the flag, later calls skip the supplier and use third
     * instead. Any other lookup failure is wrapped in RuntimeException. A null constructor yields
     * null. Otherwise the constructor is called with the given arguments, and any failure,
     * including a result that is not a MediaExtractor, becomes an IllegalStateException.
     */
    fun createExtractor(vararg constructorArgs: Any?): MediaExtractor? {
        val constructor: Constructor<*>? = synchronized(second as AtomicBoolean) {
            if ((second as AtomicBoolean).get()) {
                third as Constructor<*>?
            } else {
                try {
                    (first as ExtensionConstructorSupplier).getConstructor()
                } catch (e: ClassNotFoundException) {
                    (second as AtomicBoolean).set(true)
                    third as Constructor<*>?
                } catch (e: Exception) {
                    throw RuntimeException("Error instantiating extension", e)
                }
            }
        }

        if (constructor == null) {
            return null
        }
        // Call the constructor, throwing if anything goes wrong.
        return try {
            constructor.newInstance(*constructorArgs) as MediaExtractor
        } catch (e: Exception) {
            throw IllegalStateException(
                "Unexpected error creating extractor", e)
        }
    }

    /**
     * Stores the timestamp mapper, generates a new track id, opens a track for it and publishes
     * the current format. consume() relies on second and third being set here first.
     */
    override fun init(timestampAdjuster: TimestampMapper?, extractorOutput: OutputSink, idGenerator: TrackIds) {
        second = timestampAdjuster
        idGenerator.generateNewId()
        idGenerator.ensureInitialized()
        val output = extractorOutput.track(idGenerator.trackId, 5)
        third = output
        output.format(first as StreamFormat)
    }

    /**
     * Dispatches on kind: 18 and 19 are the two upload flows below. Every other kind forwards to
     * onUploadResult on the UploadManager in third, with first as the app id and second as a list.
     */
    override fun onComplete(
        url: String?,
        statusCode: Int,
        exception: Throwable?,
        result: ByteArray?,
        headers: Map<String, List<String>>?,
    ) {
        when (kind) {
            // Success means status 200, 204 or 304 with no exception. The outcome is written to
            // storage as status 1 or 2 for the row. Only after that task is submitted is the
            // result set on the AtomicReference and every thread waiting on it woken.
            18 -> {
                val worker = first as AnalyticsWorker
                val outcome = second as AtomicReference<Boolean>
                val pending = third as PendingUpload
                worker.checkOnWorkerThread()
                var succeeded = false
                if ((statusCode == 200 || statusCode == 204 || statusCode == 304) && exception == null) {
                    succeeded = true
                }
                if (succeeded) {
                    worker.log().verbose.logValue(pending.rowId, "[sgtm] Upload succeeded for row_id")
                } else {
                    worker.log().warn.logDetails(
                        "[sgtm] Upload failed for row_id. response, exception",
                        pending.rowId,
                        statusCode,
                        exception,
                    )
                }
                val storage = worker.storage()
                val status = UploadStatus(if (succeeded) 1 else 2, pending.rowId, pending.createdAtMs)
                storage.checkOnWorkerThread()
                storage.ensureReady()
                val requestContext = storage.createRequestContext(true)
                storage.submit(DeferredTask(storage, requestContext, status, 12, 0))
                worker.log().verbose.logValues(
                    pending.rowId,
                    if (succeeded) "SUCCESS" else "FAILURE",
                    "[sgtm] Updated status for row_id",
                )
                // notifyAll requires holding the monitor of outcome, which this block provides.
                synchronized(outcome) {
                    outcome.set(succeeded)
                    (outcome as java.lang.Object).notifyAll()
                }
                return
            }
            // Success here is only status 200 or 204 with no exception. On failure it logs the
            // exception, or the start of the body when there is none, and marks the queued
            // upload's attempt as failed; on success it deletes the queued upload. When the drain
            // flag is on, the network is connected and more uploads remain, the next upload starts
            // at once and scheduleNext is skipped. The finally block clears the in-progress flag
            // and calls finishUpload on every path, including that early return.
            19 -> {
                val manager = third as UploadManager
                val appId = first as String?
                val upload = second as QueuedUpload?
                SharedCalls.checkWorkerThread(manager)
                try {
                    val body = result ?: ByteArray(0)
                    if (statusCode != 200 && statusCode != 204 || exception != null) {
                        val text = String(body, StandardCharsets.UTF_8)
                        // Keeps at most 32 characters. For example, a 100-character body logs its
                        // first 32 characters, and a 10-character body is logged whole.
                        val snippet: Any = text.substring(0, Math.min(32, text.length))
                        manager.log().notice.logDetails(
                            "Network upload failed. Will retry later. appId, status, error",
                            appId,
                            statusCode,
                            exception ?: snippet,
                        )
                        if (upload != null) {
                            val database = manager.database
                            UploadManager.ensureRegistered(database)
                            database.markAttemptFailed(upload.id)
                        }
                    } else {
                        if (upload != null) {
                            val database = manager.database
                            UploadManager.ensureRegistered(database)
                            database.deleteQueuedUpload(upload.id)
                        }
                        manager.log().verbose.logValues(
                            appId,
                            statusCode,
                            "Successfully uploaded batch from upload queue. appId, status",
                        )
                        if (manager.config().isEnabled(null, Flags.DRAIN_UPLOAD_QUEUE)) {
                            val network = manager.network
                            UploadManager.ensureRegistered(network)
                            if (network.isNetworkConnected()) {
                                val database = manager.database
                                UploadManager.ensureRegistered(database)
                                if (database.hasMoreUploads(appId)) {
                                    manager.uploadNext(appId)
                                    return
                                }
                            }
                        }
                    }
                    manager.scheduleNext()
                } finally {
                    manager.uploadInProgress = false
                    manager.finishUpload()
                }
                return
            }
            else -> {
                (third as UploadManager).onUploadResult(
                    true,
                    statusCode,
                    exception,
                    result,
                    first as String?,
                    second as List<*>?,
                )
                return
            }
        }
    }

    /**
     * Requires init to have run. The sample time is the last unadjusted timestamp plus the offset,
     * or the first sample timestamp when nothing has been adjusted yet, and both are read under
     * the mapper's lock. Nothing is emitted while either value is unset. When the offset differs
     * from the format's subsample offset, a rebuilt format is stored and sent before the sample
     * data. Each call then emits all remaining bytes as one sample at sampleTimeUs.
     */
    override fun consume(data: ByteReader) {
        StateAsserts.checkStateNotNull(second as TimestampMapper?)
        val timestampAdjuster = second as TimestampMapper
        // -9223372036854775807L marks an unset time.
        val sampleTimeUs = synchronized(timestampAdjuster) {
            val lastUnadjusted = timestampAdjuster.lastUnadjustedTimestampUs
            if (lastUnadjusted != -9223372036854775807L) {
                lastUnadjusted + timestampAdjuster.timestampOffsetUs
            } else {
                timestampAdjuster.getFirstSampleTimestampUs()
            }
        }
        val offsetUs = (second as TimestampMapper).getTimestampOffsetUs()
        if (sampleTimeUs != -9223372036854775807L && offsetUs != -9223372036854775807L) {
            val format = first as StreamFormat
            if (offsetUs != format.subsampleOffsetUs) {
                val builder = format.buildUpon()
                builder.subsampleOffsetUs = offsetUs
                val updated = StreamFormat(builder)
                first = updated
                (third as TrackSink).format(updated)
            }
            val size = data.bytesLeft()
            (third as TrackSink).sampleData(size, data)
            (third as TrackSink).sampleMetadata(sampleTimeUs, 1, size, 0, null)
        }
    }

    /**
     * Only kind 16 can be cloned. It builds a new holder from a clone of first, whose constructor
     * clones again into second, and appends a clone of each event in third. Any other kind throws
     * CloneNotSupportedException.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return when (kind) {
            16 -> {
                val copy = TaggedHolder((first as MeasurementEvent).clone() as MeasurementEvent)
                for (event in third as List<MeasurementEvent>) {
                    (copy.third as MutableList<Any?>).add(event.clone())
                }
                copy
            }
            else -> throw CloneNotSupportedException()
        }
    }

    /**
     * Copies length bytes into the array in first at the offset kept in second[0], then advances
     * that offset so consecutive entries land back to back. For example, starting at 0, reads of 4
     * and then 6 bytes fill indices 0 to 3 and 4 to 9. The stream is closed even if reading
     * throws, and the offset advances only when the read succeeds.
     */
    @Throws(IOException::class)
    override fun read(stream: EntryStream, length: Int) {
        try {
            stream.read(first as ByteArray,
                (second as IntArray)[0], length)
            (second as IntArray)[0] += length
        } finally {
            stream.close()
        }
    }

    /**
     * Unregisters the receiver stored by onListen. With no context, or before any onListen call,
     * it does nothing.
     */
    override fun onCancel(arguments: Any?) {
        val context = first as Context?
        if (context != null) {
            val receiver = third as ProviderChangeReceiver?
            if (receiver != null) {
                context.unregisterReceiver(receiver)
            }
        }
    }

    /**
     * Registers one receiver for both provider-change actions and forwards those events to events.
     * The receiver is kept in third so that onCancel can unregister it. With no context, nothing
     * is registered.
     */
    override fun onListen(arguments: Any?, events: Events?) {
        if (first as Context? == null) {
            return
        }
        val filter = IntentFilter("android.location.PROVIDERS_CHANGED")
        filter.addAction("android.intent.action.PROVIDER_CHANGED")
        val receiver = ProviderChangeReceiver(events as EventEmitter?)
        third = receiver
        ContextHelper.registerReceiver(first as Context, receiver, filter)
    }
}
