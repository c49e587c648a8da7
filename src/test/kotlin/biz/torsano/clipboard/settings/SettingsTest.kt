/*
 * Tests the settings screen and the services around it on a SQLite file in a temporary directory.
 * Hotkeys go to a recording HotkeyManager instead of the platform, and a local SyncServer answers
 * billing and token requests. storedAfterRestart opens a new connection and service on the same
 * file, so assertions read what was saved, not in-memory state. View-model actions finish on
 * background coroutines, so most checks poll with waitUntil for up to 10 s. tearDown cancels the
 * shared scope and stops the server.
 */
package biz.torsano.clipboard.settings

import biz.torsano.clipboard.data.local.db.ClipboardDatabase
import biz.torsano.clipboard.data.local.repository.AppSettingsRepository
import biz.torsano.clipboard.data.local.repository.ClipboardLocalSource
import biz.torsano.clipboard.data.mapper.ClipboardItemMapper
import biz.torsano.clipboard.data.repository.ClipboardRepositoryImpl
import biz.torsano.clipboard.data.repository.SettingsRepositoryImpl
import biz.torsano.clipboard.di.ServiceFactory
import biz.torsano.clipboard.domain.model.AppSettings
import biz.torsano.clipboard.domain.model.ClipboardData
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.domain.model.ContentType
import biz.torsano.clipboard.domain.model.ProxyType
import biz.torsano.clipboard.domain.services.StartupSettingsService
import biz.torsano.clipboard.domain.services.SubscriptionManager
import biz.torsano.clipboard.domain.services.WorkTimeViewModel
import biz.torsano.clipboard.platform.BrowserLauncher
import biz.torsano.clipboard.platform.HotkeyManager
import biz.torsano.clipboard.platform.startup.DesktopStartupRegistrationManager
import biz.torsano.clipboard.util.TextUtils
import biz.torsano.clipboard.viewmodel.BillingViewModel
import biz.torsano.clipboard.viewmodel.SettingsViewModel
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.ZoneId
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import syncserver.SyncServer

class SettingsTest {
    /**
     * Holds both the database file and the autostart directory for this test instance.
     */
    private val tmp: File = Files.createTempDirectory("settings-test").toFile()
    private val dbUrl = "jdbc:sqlite:" + File(tmp, "test.db").absolutePath
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val autostartDir = File(tmp, "autostart")
    /**
     * One recorder is shared by every settings service and view model in a test, so its sets
     * collect all their calls.
     */
    private val hotkeys = RecordingHotkeys()
    /**
     * Set by billingServer so tearDown can stop the server.
     */
    private var server: SyncServer? = null

    @AfterTest
    fun tearDown() {
        scope.cancel()
        server?.stop()
    }

    /** Hotkeys in use are the ones the recorder was told about; applied settings are kept. */
    private class RecordingHotkeys : HotkeyManager {
        /**
         * Each pair is a modifier mask and a key.
         */
        val inUse = mutableSetOf<Pair<Int, Char>>()
        val applied = mutableListOf<AppSettings>()
        /**
         * Registration always succeeds, so only isRegistered decides whether a combination counts
         * as taken.
         */
        override fun registerHotkey(modifiers: Int, key: Char, callback: () -> Unit) = true
        override fun isRegistered(modifiers: Int, key: Char) = (modifiers to key) in inUse
        override fun dispose() {}
        /**
         * Every applied settings object is kept, and tests detect registration by searching this
         * list.
         */
        override fun applySettings(settings: AppSettings) { applied += settings }
    }

    /** A fresh repository over the same database file, as after a restart. */
    private fun database() = ClipboardDatabase(ServiceFactory.createSqlDriver(dbUrl))

    /**
     * Each call opens a new driver on the same file unless a database is passed in. The recorder,
     * the autostart manager and the scope stay shared.
     */
    private fun settingsService(database: ClipboardDatabase = database()) = StartupSettingsService(
        SettingsRepositoryImpl(AppSettingsRepository(database, Json { ignoreUnknownKeys = true })),
        hotkeys,
        DesktopStartupRegistrationManager(autostartDir),
        scope
    )

    private fun storedAfterRestart(): AppSettings = settingsService().getSettings()

    /** The sync server stand-in, which is also the billing stand-in: free plan only, purchase tokens refused. */
    private fun billingServer(): String {
        // The server is started before its httpPort is read for the base URL.
        val stub = SyncServer(0, 0).also { it.start() }
        server = stub
        return "http://127.0.0.1:${stub.httpPort}"
    }

    /** Waits for the free token the subscription manager fetches at start, so its save can't cross the test's. */
    private fun settingsViewModel(service: StartupSettingsService): SettingsViewModel {
        val subscriptions = SubscriptionManager(service, billingServer(), OkHttpClient())
        // The wait must finish before the view model is built. Otherwise the manager's background
        // save could overwrite a setting the test is about to change.
        waitUntil("free token stored") { service.getSettings().jwtApiToken != null }
        return SettingsViewModel(service, hotkeys, subscriptions, BrowserLauncher())
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        // check throws IllegalStateException with the given description once the deadline passes.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    @Test
    fun recordedHotkeyIsSavedAndRegisteredAndKeptAfterRestart() {
        val viewModel = settingsViewModel(settingsService())
        waitUntil("settings loaded") { viewModel.uiState.value.settings != null }

        viewModel.startRecordingClipboardHotkey()
        // The symbols are stored as "Ctrl+Alt", as the next assertions show.
        viewModel.onHotkeyRecorded("⌃ ⌥", 'K')

        waitUntil("hotkey saved") { storedAfterRestart().hotkeyKeyClipboard == 'K' }
        assertEquals("Ctrl+Alt", storedAfterRestart().hotkeyModifiersClipboard)
        // The new hotkey counts as registered once some applied settings carry it.
        waitUntil("hotkey registered") { hotkeys.applied.any { it.hotkeyKeyClipboard == 'K' } }
        assertFalse(viewModel.uiState.value.isRecordingClipboardHotkey)
    }

    @Test
    fun hotkeyInUseIsReported() {
        val viewModel = settingsViewModel(settingsService())
        waitUntil("settings loaded") { viewModel.uiState.value.settings != null }
        // Marks Ctrl+Alt+J as held by another application.
        hotkeys.inUse += TextUtils.parseModifierMask("Ctrl+Alt") to 'J'

        viewModel.startRecordingScratchPadHotkey()
        viewModel.onHotkeyRecorded("⌃ ⌥", 'J')

        waitUntil("hotkey checked") { viewModel.uiState.value.hotkeyError != null }
        assertEquals("This hotkey combination is already used by another application", viewModel.uiState.value.hotkeyError)
        // The refused combination is neither saved nor registered.
        Thread.sleep(300)
        assertTrue(hotkeys.applied.none { it.hotkeyKeyScratchPad == 'J' })
        assertTrue(storedAfterRestart().hotkeyKeyScratchPad != 'J')
    }

    /** The unchanged hotkey of the other panel is this program's own registration, not a conflict. */
    @Test
    fun ownUnchangedHotkeyIsNotReportedInUse() {
        val viewModel = settingsViewModel(settingsService())
        waitUntil("settings loaded") { viewModel.uiState.value.settings != null }
        val saved = viewModel.uiState.value.settings!!
        // Marks the stored scratch-pad hotkey as in use. Recording the clipboard hotkey must still
        // succeed, because that combination belongs to this program.
        hotkeys.inUse += TextUtils.parseModifierMask(saved.hotkeyModifiersScratchPad) to saved.hotkeyKeyScratchPad

        viewModel.startRecordingClipboardHotkey()
        viewModel.onHotkeyRecorded("⌃ ⌥", 'K')

        waitUntil("hotkey saved") { storedAfterRestart().hotkeyKeyClipboard == 'K' }
        assertEquals(null, viewModel.uiState.value.hotkeyError)
    }

    @Test
    fun sameHotkeyForBothPanelsIsRefused() {
        val viewModel = settingsViewModel(settingsService())
        waitUntil("settings loaded") { viewModel.uiState.value.settings != null }
        val clipboard = viewModel.uiState.value.settings!!

        viewModel.startRecordingScratchPadHotkey()
        // Defaults use Ctrl+Shift for both panels, as StartupTest checks. So this repeats the
        // clipboard hotkey exactly.
        viewModel.onHotkeyRecorded("⌃ ⇧", clipboard.hotkeyKeyClipboard)

        waitUntil("hotkey checked") { viewModel.uiState.value.hotkeyError != null }
        assertEquals("The hotkey combinations must be different", viewModel.uiState.value.hotkeyError)
    }

    @Test
    fun startWithSystemWritesAndRemovesTheAutostartEntry() {
        val viewModel = settingsViewModel(settingsService())
        waitUntil("settings loaded") { viewModel.uiState.value.settings != null }
        // The entry file sits inside autostartDir, which the service received.
        val entry = File(autostartDir, "cunningclipboard.desktop")

        // Turns the setting off first, so the test starts with no entry.
        viewModel.setAutoStart(false)
        waitUntil("start with system off saved") { !storedAfterRestart().startWithSystem }
        assertFalse(entry.exists())

        viewModel.setAutoStart(true)
        waitUntil("autostart entry written") { entry.exists() }
        assertTrue(storedAfterRestart().startWithSystem)
        assertTrue(entry.readText().contains("[Desktop Entry]"))
    }

    @Test
    fun proxyAndCertificateAreSavedAndReset() {
        val viewModel = settingsViewModel(settingsService())
        waitUntil("settings loaded") { viewModel.uiState.value.settings != null }

        viewModel.setProxyEnabled(true)
        viewModel.setProxyType(ProxyType.SOCKS5)
        // The host is given with a scheme, but it is stored as "proxy.local" without the scheme.
        viewModel.setProxyHost("socks5://proxy.local")
        viewModel.setProxyPort(1080)
        viewModel.setProxyUsername("me")
        viewModel.setTrustedCertificate("-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----")
        // The edits are flagged as unsaved until saveSettings runs.
        assertTrue(viewModel.uiState.value.isProxyModified)
        viewModel.saveSettings()

        waitUntil("proxy saved") { storedAfterRestart().proxyEnabled }
        val stored = storedAfterRestart()
        assertEquals(ProxyType.SOCKS5, stored.proxyType)
        assertEquals("proxy.local", stored.proxyHost)
        assertEquals(1080, stored.proxyPort)
        assertEquals("me", stored.proxyUsername)
        assertTrue(stored.trustedCertificatePem.startsWith("-----BEGIN CERTIFICATE-----"))

        viewModel.resetProxySettings()
        // An empty string clears the stored certificate.
        viewModel.setTrustedCertificate("")
        viewModel.saveSettings()
        waitUntil("proxy reset saved") { !storedAfterRestart().proxyEnabled }
        assertEquals("", storedAfterRestart().proxyHost)
        assertEquals("", storedAfterRestart().trustedCertificatePem)
    }

    /**
     * Builds a plain-text item from the given application, window and time. Its format data is the
     * text's bytes.
     */
    private fun copy(text: String, app: String, window: String?, at: java.time.ZonedDateTime) = ClipboardItem(
        contentType = ContentType.TEXT,
        searchable = text,
        displayText = text,
        plainText = text,
        sourceApplication = app,
        windowTitle = window,
        createdAt = at,
        availableFormats = listOf("text/plain"),
        formatData = ClipboardData(mapOf("text/plain" to text.toByteArray()))
    )

    @Test
    fun historyLimitCapsUnpinnedItems() = runBlocking {
        val database = database()
        val service = settingsService(database)
        val viewModel = settingsViewModel(service)
        waitUntil("settings loaded") { viewModel.uiState.value.settings != null }
        viewModel.setHistoryLimit(3)
        waitUntil("history limit saved") { storedAfterRestart().maxHistoryItems == 3 }

        // The lambda reads the limit from the service, so the value saved just before applies to
        // these saves.
        val source = ClipboardLocalSource(database, ClipboardItemMapper(database)) { service.getSettings().maxHistoryItems }
        val now = java.time.ZonedDateTime.now()
        // Five items, one second apart.
        repeat(5) { source.saveItem(copy("item $it", "Editor", "a.txt", now.plusSeconds(it.toLong()))) }

        // Only three survive the limit of 3.
        assertEquals(3, source.getItemsPage(0, 10).size)
    }

    @Test
    fun workTimeIsEstimatedPerApplicationAndWindowTitle() = runBlocking {
        val database = database()
        val service = settingsService(database)
        // Each copy is worth up to 10 minutes.
        service.saveSettings(service.getSettings().copy(workTimeMinutesPerCopy = 10))
        val repository = ClipboardRepositoryImpl(ClipboardLocalSource(database, ClipboardItemMapper(database)))
        // Today at 9:00 local time, so all four copies fall on one date.
        val day = LocalDate.now().atTime(9, 0).atZone(ZoneId.systemDefault())
        repository.insert(copy("a", "Editor", "a.txt", day))
        repository.insert(copy("b", "Editor", "a.txt", day.plusMinutes(4)))
        repository.insert(copy("c", "Editor", "b.txt", day.plusMinutes(60)))
        repository.insert(copy("d", "Browser", "Docs", day.plusMinutes(61)))

        val workTime = WorkTimeViewModel(repository, service, scope)
        val estimate = workTime.loadHierarchicalWorkTimes(day.toLocalDate(), day.toLocalDate()).single()

        val editor = estimate.applications.single { it.applicationName == "Editor" }
        // 9:00 -> 9:04 counts 4, 9:04 -> 10:00 is capped at 10, the last copy counts 10.
        assertEquals(24, editor.totalMinutes)
        // a.txt gets 4 for the gap to its second copy, plus 10 capped for the gap after it, so 14.
        // The b.txt copy adds the Editor's other 10.
        assertEquals(14, editor.windowTitles.single { it.windowTitle == "a.txt" }.totalMinutes)
        assertEquals(10, estimate.applications.single { it.applicationName == "Browser" }.totalMinutes)
        // Of the last four days, only today has copies.
        assertEquals(setOf(day.toLocalDate()), workTime.getDatesWithEntries(day.toLocalDate().minusDays(3), day.toLocalDate()))

        workTime.setAppEnabled(estimate.date, "Browser", false)
        // Turning Browser off drops its 10 from the total of 34, leaving 24.
        assertEquals(24, workTime.getEnabledDuration(estimate.date))
        workTime.setWindowEnabled(estimate.date, "Editor", "b.txt", false)
        // Turning b.txt off drops another 10, leaving 14.
        assertEquals(14, workTime.getEnabledDuration(estimate.date))
    }

    @Test
    fun purchaseTokenIsRefusedByTheBillingStandIn() {
        val service = settingsService()
        val viewModel = settingsViewModel(service)
        waitUntil("settings loaded") { viewModel.uiState.value.settings != null }

        viewModel.validatePurchaseToken("not-a-real-token")

        waitUntil("validation answered") { viewModel.uiState.value.error != null }
        assertEquals("Invalid purchase token", viewModel.uiState.value.error)
        // The refusal does not offer a retry.
        assertFalse(viewModel.uiState.value.showRetryButton)
        assertEquals(null, storedAfterRestart().purchaseToken)
        // The refused token is not stored, and the plan stays free-v1.
        assertEquals("free-v1", storedAfterRestart().activePlan.id)
    }

    @Test
    fun planRefreshShowsTheFreePlan() {
        val service = settingsService()
        // Built directly, without settingsViewModel's wait, because refreshPlan is what fetches
        // the token here.
        val subscriptions = SubscriptionManager(service, billingServer(), OkHttpClient())
        val billing = BillingViewModel(service, subscriptions, BrowserLauncher())

        billing.refreshPlan()

        waitUntil("plan refreshed") { billing.state.value.successMessage != null }
        assertEquals("Free", billing.state.value.currentPlan)
        assertTrue(storedAfterRestart().jwtApiToken!!.isNotEmpty())
        assertFalse(subscriptions.isPremium.value)
    }

    @Test
    fun clearingThePurchaseTokenRevertsToTheFreePlan() {
        val service = settingsService()
        // A JWT is already stored, so settingsViewModel's wait for a token passes at once.
        runBlocking { service.saveSettings(service.getSettings().copy(purchaseToken = "old", jwtApiToken = "jwt")) }
        val viewModel = settingsViewModel(service)
        waitUntil("settings loaded") { viewModel.uiState.value.settings != null }

        viewModel.clearPurchaseToken()

        waitUntil("token cleared") { storedAfterRestart().purchaseToken == null }
        assertNotNull(viewModel.uiState.value.settings)
        // Clearing the purchase token also removes the stored JWT and returns the plan to free-v1.
        assertEquals(null, storedAfterRestart().jwtApiToken)
        assertEquals("free-v1", storedAfterRestart().activePlan.id)
    }

    @Test
    fun settingsSavedElsewhereSurviveASaveFromTheSettingsScreen() {
        val service = settingsService()
        val viewModel = settingsViewModel(service)
        waitUntil("settings loaded") { viewModel.uiState.value.settings != null }

        // Saved through the service, bypassing the screen.
        runBlocking { service.saveSettings(service.getSettings().copy(workTimeMinutesPerCopy = 45)) }
        waitUntil("screen follows the stored settings") { viewModel.uiState.value.settings?.workTimeMinutesPerCopy == 45 }
        // A save from the screen now must not overwrite the value saved elsewhere.
        viewModel.setAutoStart(false)

        waitUntil("start with system off saved") { !storedAfterRestart().startWithSystem }
        assertEquals(45, storedAfterRestart().workTimeMinutesPerCopy)
    }
}
