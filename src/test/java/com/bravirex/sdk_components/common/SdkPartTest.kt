package com.bravirex.sdk_components.common

import android.os.Parcel
import com.bravirex.metamap_sdk.metadata.Environment
import com.bravirex.metamap_sdk.metadata.MetamapLanguage
import com.bravirex.sdk_components.common.managers.request_manager.ApiRequestManager
import com.bravirex.sdk_components.common.managers.request_manager.UrlBuilderConfigurer
import com.bravirex.sdk_components.common.models.clean.prefetch.Config
import io.ktor.http.URLBuilder
import io.ktor.http.encodedPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SdkPartTest {
    private val metadata = """{"MetaMapServer":"Staging","fixedLanguage":"es","identityId":"id-1",
        "showAnalyticsLogs":true,"configAccentColor":255,"configTitleTextColor":"red",
        "regularFont":"Sans.ttf","boldFont":"SansBold.ttf","email":"a@b.c"}"""

    @Test
    fun configFromJsonTypesTheConfigKeysDropsWrongTypesAndKeepsTheRest() {
        val config = Config.fromJsonString(metadata)

        assertEquals(Environment.Staging, config.environment)
        assertEquals(MetamapLanguage.SPANISH, config.fixedLanguage)
        assertEquals("id-1", config.identityId)
        assertEquals(true, config.showAnalyticsLogs)
        assertEquals(255, config.accentColor)
        assertNull(config.titleTextColor)
        assertEquals("SansBold.ttf", config.boldFontName)
        assertEquals("""{"email":"a@b.c"}""", config.additionalDataJsonString)
        assertEquals(Environment.Production, Config.fromJsonString("""{"MetaMapServer":"Moon"}""").environment)
    }

    @Test
    fun toJsonGivesTheKeysBackWithExtraKeysMergedAndWinning() {
        val json = Config.fromJsonString(metadata).copy(additionalDataJsonString = """{"email":"a@b.c","boldFont":"X.ttf"}""").toJson()

        assertEquals("Staging", json.getString("MetaMapServer"))
        assertEquals("es", json.getString("fixedLanguage"))
        assertEquals(255, json.getInt("configAccentColor"))
        assertEquals("a@b.c", json.getString("email"))
        assertEquals("X.ttf", json.getString("boldFont"))
        assertEquals(Config.fromJsonString(metadata), Config.fromJsonString(Config.fromJsonString(metadata).toJson().toString()))
    }

    @Test
    fun configSurvivesAParcelWithAndWithoutItsNullableFields() {
        for (config in listOf(Config.fromJsonString(metadata).copy(lineColor = -1), Config())) {
            val parcel = Parcel.obtain()
            config.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            assertEquals(config, Config.CREATOR.createFromParcel(parcel))
            parcel.recycle()
        }
    }

    @Test
    fun requestUrlsAreHttpsOnTheManagersHostUnlessOneIsSet() {
        val configurer = UrlBuilderConfigurer(ApiRequestManager("api.example"))

        val bare = URLBuilder().apply { encodedPath = "/v1/flows" }
        configurer(bare)
        assertEquals("https://api.example/v1/flows", bare.buildString())

        val set = URLBuilder("http://other.example/v1/flows")
        configurer(set)
        assertEquals("https://other.example/v1/flows", set.buildString())
    }
}
