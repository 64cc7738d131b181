/*
 * Config carries SDK settings in three forms: a JSON string read by fromJsonString, a JSONObject
 * built by toJson, and an Android Parcel written by writeToParcel and read back by Creator.
 * Parsing turns recognised keys into typed fields and copies every key not in Metadata.configKeys
 * into additionalDataJsonString. toJson puts that extra data back on top of the typed keys. The
 * parcel path depends on order: writeToParcel and createFromParcel must handle the same fields in
 * the same sequence, with each nullable Int or language value preceded by a 1/0 presence flag.
 */
package com.bravirex.sdk_components.common.models.clean.prefetch

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.bravirex.metamap_sdk.Metadata
import com.bravirex.metamap_sdk.metadata.Environment
import com.bravirex.metamap_sdk.metadata.MetamapLanguage
import com.bravirex.sdk_components.core.utils.getOrNull
import org.json.JSONObject

data class Config(
    val environment: Environment = Environment.Production,
    val sdkType: String? = null,
    val identityId: String? = null,
    val showAnalyticsLogs: Boolean = false,
    val fixedLanguage: MetamapLanguage? = null,
    val accentColor: Int? = null,
    val titleTextColor: Int? = null,
    val subtitleTextColor: Int? = null,
    val backgroundColor: Int? = null,
    val lineColor: Int? = null,
    val regularFontName: String? = null,
    val boldFontName: String? = null,
    val additionalDataJsonString: String? = null,
) : Parcelable {

    /**
     * Parsed on first access and then cached. A malformed string throws JSONException here rather
     * than at construction. Being outside the constructor, this value plays no part in the data
     * class equals or hashCode.
     */
    val additionalDataJson: JSONObject? by lazy {
        additionalDataJsonString?.let { jsonString ->
            JSONObject(jsonString)
        }
    }

    /**
     * Keys are renamed on output, for example accentColor becomes configAccentColor and
     * regularFontName becomes regularFont. This keeps toJson aligned with the keys fromJsonString
     * reads.
     */
    fun toJson(): JSONObject {
        val jsonObject = JSONObject().apply {
            put("MetaMapServer", environment.name)
            put("showAnalyticsLogs", showAnalyticsLogs)

            sdkType?.let { put("sdkType", it) }
            identityId?.let { put("identityId", it) }
            accentColor?.let { put("configAccentColor", it) }
            titleTextColor?.let { put("configTitleTextColor", it) }
            subtitleTextColor?.let { put("configSubtitleTextColor", it) }
            backgroundColor?.let { put("configBackgroundColor", it) }
            lineColor?.let { put("configLineColor", it) }
            regularFontName?.let { put("regularFont", it) }
            boldFontName?.let { put("boldFont", it) }
            fixedLanguage?.let { put("fixedLanguage", it.id) }
        }

        // Runs after the typed puts, so a key present in both places ends up with the
        // additional-data value, because a later put overwrites an earlier one.
        additionalDataJson?.let { additionalData ->
            for (key in additionalData.keys()) {
                jsonObject.put(key, additionalData.get(key))
            }
        }

        return jsonObject
    }

    companion object {
        fun fromJsonString(jsonString: String): Config {
            val jsonObject = JSONObject(jsonString)
            // optString yields an empty string for a missing key, and that value is passed
            // unchanged to environmentFromString.
            val environmentServer = jsonObject.optString("MetaMapServer")
            val fixedLanguageString =
                jsonObject.getWithTypeCheck<String>("fixedLanguage")?.ifEmpty { null }
            val fixedLanguage = fixedLanguageString?.let { MetamapLanguage.languageFromId(it) }
            val identityId = jsonObject.getWithTypeCheck<String>("identityId")?.ifEmpty { null }
            // A value of the wrong type, such as the string "true", is logged and treated as
            // absent. It then falls back to false below.
            val showAnalyticsLogs = jsonObject.getWithTypeCheck<Boolean>("showAnalyticsLogs")

            // The result is always a non-null string, even when every key was a config key.
            val jsonWithoutConfig = JSONObject().apply {
                for (key in jsonObject.keys()) {
                    if (!Metadata.configKeys.contains(key)) {
                        put(key, jsonObject.get(key))
                    }
                }
            }

            return Config(
                environment = Environment.environmentFromString(environmentServer),
                sdkType = jsonObject.optString("sdkType").ifEmpty { null },
                identityId = identityId,
                showAnalyticsLogs = showAnalyticsLogs ?: false,
                fixedLanguage = fixedLanguage,
                accentColor = jsonObject.getWithTypeCheck<Int>("configAccentColor"),
                titleTextColor = jsonObject.getWithTypeCheck<Int>("configTitleTextColor"),
                subtitleTextColor = jsonObject.getWithTypeCheck<Int>("configSubtitleTextColor"),
                backgroundColor = jsonObject.getWithTypeCheck<Int>("configBackgroundColor"),
                lineColor = jsonObject.getWithTypeCheck<Int>("configLineColor"),
                regularFontName = jsonObject.getWithTypeCheck<String>("regularFont"),
                boldFontName = jsonObject.getWithTypeCheck<String>("boldFont"),
                additionalDataJsonString = jsonWithoutConfig.toString(),
            )
        }

        // Returns the value only if it has the expected type, otherwise logs the mismatch and returns null
        private inline fun <reified T> JSONObject.getWithTypeCheck(key: String): T? {
            // A null from getOrNull returns at once, without logging a mismatch.
            val value = getOrNull(key) ?: return null
            // Reified T allows this runtime check. For Int it matches only a boxed Integer, never
            // a Long or Double.
            if (value is T) {
                return value
            }
            Log.e(
                "ParamTypeMismatch",
                "Value for $key expected to be ${T::class.java.simpleName}, but got ${value::class.java.simpleName}"
            )
            return null
        }

        /**
         * JvmField exposes CREATOR as a static field, which the Android Parcelable framework
         * requires.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Config> = Creator()
    }

    class Creator : Parcelable.Creator<Config> {
        override fun createFromParcel(source: Parcel): Config {
            return Config(
                environment = source.readParcelable(Config::class.java.classLoader)!!,
                sdkType = source.readString(),
                identityId = source.readString(),
                showAnalyticsLogs = source.readInt() != 0,
                fixedLanguage = if (source.readInt() == 0) null else MetamapLanguage.CREATOR.createFromParcel(source),
                accentColor = if (source.readInt() == 0) null else source.readInt(),
                titleTextColor = if (source.readInt() == 0) null else source.readInt(),
                subtitleTextColor = if (source.readInt() == 0) null else source.readInt(),
                backgroundColor = if (source.readInt() == 0) null else source.readInt(),
                lineColor = if (source.readInt() == 0) null else source.readInt(),
                regularFontName = source.readString(),
                boldFontName = source.readString(),
                additionalDataJsonString = source.readString()
            )
        }

        override fun newArray(size: Int): Array<Config?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            writeParcelable(environment, flags)
            writeString(sdkType)
            writeString(identityId)
            // Stored as 1 or 0, and read back as true for any non-zero value.
            writeInt(if (showAnalyticsLogs) 1 else 0)
            // The let block returns Unit, which is non-null, so the elvis branch writes 0 only
            // when the field is null.
            fixedLanguage?.let {
                writeInt(1)
                it.writeToParcel(this, flags)
            } ?: writeInt(0)
            accentColor?.let {
                writeInt(1)
                writeInt(it)
            } ?: writeInt(0)
            titleTextColor?.let {
                writeInt(1)
                writeInt(it)
            } ?: writeInt(0)
            subtitleTextColor?.let {
                writeInt(1)
                writeInt(it)
            } ?: writeInt(0)
            backgroundColor?.let {
                writeInt(1)
                writeInt(it)
            } ?: writeInt(0)
            lineColor?.let {
                writeInt(1)
                writeInt(it)
            } ?: writeInt(0)
            writeString(regularFontName)
            writeString(boldFontName)
            // This is the last field written. A new field must be added at the same position here
            // and in createFromParcel, or every later read shifts.
            writeString(additionalDataJsonString)
        }
    }
}
