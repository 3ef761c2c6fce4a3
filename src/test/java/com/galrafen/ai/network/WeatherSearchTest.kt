/*
 * Tests the weather lookup end to end and on its own. Each test starts a local python weather
 * server with a freshly made certificate. One test sends a chat question whose prompt, captured by
 * a MockWebServer chat endpoint, must carry the looked-up weather. The others call WebSearchSystem
 * directly for the no-key, daily-quota and city-parsing rules. The JVM-wide https socket factory
 * is swapped in @Before and restored in @After.
 */
package com.galrafen.ai.network

import com.galrafen.ai.GalrafenApp
import com.galrafen.ai.ui.chatReply
import com.galrafen.ai.ui.openChat
import com.galrafen.ai.ui.send
import com.galrafen.ai.ui.useChatService
import com.galrafen.ai.ui.waitForMessages
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import javax.net.ssl.HttpsURLConnection

/**
 * The weather lookups go to the stand-in stubs/weather/weather_stub.py, started here over https
 * with a certificate the JVM's https connections are made to trust; the weather setting names it
 * as the code allows, a host containing "qweatherapi.com".
 */
@RunWith(RobolectricTestRunner::class)
class WeatherSearchTest {

    private val chatServer = MockWebServer()
    /**
     * Saved before the swap so stop() can put it back.
     */
    private val defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    private lateinit var standIn: Process
    private lateinit var weatherHost: String

    @Before
    fun startWeatherStandIn() {
        // Its subject alternative name lets https hostname checks pass for 127.0.0.1.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        val dir = Files.createTempDirectory("weather").toFile()
        File(dir, "cert.pem").writeText(certificate.certificatePem())
        File(dir, "key.pem").writeText(certificate.privateKeyPkcs8Pem())
        // Port 0 leaves the port choice to the server, which reports it on its first stdout line.
        // stderr is discarded so an unread pipe can't fill and stall the process.
        standIn = ProcessBuilder("python3", "stubs/weather/weather_stub.py", "0", "--cert", "$dir/cert.pem", "--key", "$dir/key.pem")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        weatherHost = standIn.inputStream.bufferedReader().readLine().removePrefix("listening on https://") + "/qweatherapi.com"
        val trust = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
        // The factory is process-wide: every HttpsURLConnection opened afterwards trusts only this
        // certificate, until stop() restores the saved factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(trust.sslSocketFactory())
    }

    @After
    fun stop() {
        standIn.destroy()
        chatServer.shutdown()
        // Restored last so later tests don't inherit the single-certificate trust.
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory)
    }

    @Test
    fun aWeatherQuestionInTheChatSendsTheLookedUpWeatherToTheAi() {
        // The reply holds a JSON emotion block, a dashed separator and then the text. Only that
        // text becomes the saved message, as the last assertion checks.
        chatServer.enqueue(chatReply("```json\n{\"dominant_emotion\": \"calm\"}\n```\n-----\n上海今天有点凉，出门多穿点(｡･ω･｡)"))
        chatServer.start()
        useChatService(chatServer) {
            webSearchEnabled = true
            // The host string is put in the API key field, which is where the weather lookup takes
            // its host from.
            weatherApiKey = weatherHost
        }
        val chat = openChat("default_galrafen")

        chat.send("上海天气怎么样")
        chat.waitForMessages("default_galrafen", 2)

        val prompt = chatServer.takeRequest().body.readUtf8()
        // The prompt travels inside a JSON body, so its line break appears as an escaped \n. The
        // temperature may be negative.
        assertTrue(Regex("""【上海实时天气】\\n当前温度：-?\d+°C""").containsMatchIn(prompt))
        // One of the five daily lookups has been used, so four remain.
        assertTrue(prompt.contains("今天还可以查询天气4次"))
        assertEquals("上海今天有点凉，出门多穿点(｡･ω･｡)", GalrafenApp.instance.dataManager.getMessages("default_galrafen")[1].content)
    }

    @Test
    fun withoutAKeyOrPastFiveLookupsADayTheCodesOwnPromptsAreUsed() = runBlocking {
        val search = WebSearchSystem()
        // With no host given, a fixed explanation comes back instead of a lookup.
        assertTrue(search.searchWeather("上海")!!.summary.contains("由于没有配置天气API"))

        repeat(5) { assertTrue(search.searchWeather("上海", weatherHost)!!.summary.startsWith("【上海实时天气】")) }
        // The sixth call on the same instance gets the quota message, and the remaining count is
        // 0.
        assertTrue(search.searchWeather("上海", weatherHost)!!.summary.contains("今天的天气API调用次数已用完"))
        assertEquals(0, search.getRemainingWeatherApiCalls())
    }

    @Test
    fun theCityIsTakenWithoutTheParticleOrTheClauseBeforeIt() {
        // Both the particle 的 and the clause before the comma are stripped, leaving only the city.
        assertEquals(Pair(true, "北京"), WebSearchSystem().shouldSearch("北京的天气怎么样"))
        assertEquals(Pair(true, "北京"), WebSearchSystem().shouldSearch("对了，北京的天气怎么样"))
    }
}
