/*
 * Builds the application's Koin dependency graph as one module of lazily created singletons:
 * platform adapters, SQL storage, repositories, network and sync services, and view models. Most
 * bindings pass Koin's scope to a private factory function, which pulls its own dependencies with
 * scope.get, so objects are built in order of first use rather than declaration order. Both sync
 * endpoints come from system properties, read once when the module is declared, and are passed
 * into the network factories. The proxy, certificate and client-id values from
 * StartupSettingsService are read when the HTTP clients and PresenceSync are first built.
 */
package biz.torsano.clipboard.di

import app.cash.sqldelight.db.SqlDriver

import biz.torsano.clipboard.data.local.db.ClipboardDatabase
import biz.torsano.clipboard.data.mapper.ClipboardItemMapper
import biz.torsano.clipboard.data.mapper.RecordMapper
import biz.torsano.clipboard.data.repository.ClipboardRepositoryImpl
import biz.torsano.clipboard.data.repository.DocumentRepositoryImpl
import biz.torsano.clipboard.data.repository.PendingUpdateRepositoryImpl
import biz.torsano.clipboard.data.repository.SettingsRepositoryImpl
import biz.torsano.clipboard.data.local.repository.ClipboardLocalSource
import biz.torsano.clipboard.data.local.repository.AppSettingsRepository
import biz.torsano.clipboard.data.local.repository.ScratchPadLocalSource
import biz.torsano.clipboard.domain.repository.ClipboardRepository
import biz.torsano.clipboard.domain.repository.NoteRepository
import biz.torsano.clipboard.domain.repository.ScratchPadRepository
import biz.torsano.clipboard.domain.repository.SettingsRepository
import biz.torsano.clipboard.domain.model.ProxyType
import biz.torsano.clipboard.domain.services.CollaborationManager
import biz.torsano.clipboard.domain.services.CollaborationService
import biz.torsano.clipboard.domain.services.CheckpointStore
import biz.torsano.clipboard.domain.services.ClipboardCoordinator
import biz.torsano.clipboard.domain.services.ClipboardSafeService
import biz.torsano.clipboard.domain.services.ClipboardService
import biz.torsano.clipboard.domain.services.FileService
import biz.torsano.clipboard.domain.services.FileTransferService
import biz.torsano.clipboard.domain.services.PendingUpdateService
import biz.torsano.clipboard.domain.services.PresenceSync
import biz.torsano.clipboard.domain.services.StartupSettingsService
import biz.torsano.clipboard.domain.services.SubscriptionManager
import biz.torsano.clipboard.domain.services.TextDiffer
import biz.torsano.clipboard.domain.services.WebSocketProvider
import biz.torsano.clipboard.domain.services.WorkTimeViewModel
import biz.torsano.clipboard.icons.TrustedCertificates
import biz.torsano.clipboard.icons.RoomTokenProvider
import biz.torsano.clipboard.icons.TokenProvider
import biz.torsano.clipboard.icons.installSocksAuthenticator
import biz.torsano.clipboard.platform.BrowserLauncher
import biz.torsano.clipboard.platform.ClipboardManager
import biz.torsano.clipboard.platform.ClipboardSync
import biz.torsano.clipboard.platform.HotkeyManager
import biz.torsano.clipboard.platform.InstanceGuard
import biz.torsano.clipboard.platform.PlatformMonitor
import biz.torsano.clipboard.platform.StartupRegistrationManager
import biz.torsano.clipboard.ui.window.WindowStack
import biz.torsano.clipboard.viewmodel.BillingViewModel
import biz.torsano.clipboard.ui.viewmodel.ScratchPadViewModel
import biz.torsano.clipboard.viewmodel.ClipboardHub
import biz.torsano.clipboard.viewmodel.ClipboardImporter
import biz.torsano.clipboard.viewmodel.ClipboardSubscriber
import biz.torsano.clipboard.viewmodel.DiffViewModel
import biz.torsano.clipboard.viewmodel.HistoryManager
import biz.torsano.clipboard.viewmodel.NotificationHelper
import biz.torsano.clipboard.viewmodel.SettingsViewModel

import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import okhttp3.Credentials
import okhttp3.OkHttpClient

import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * Root Koin module wiring the entire application dependency graph.
 *
 * Each private `provide*` function is typed to match its module-level
 * binding. The [single] calls bind these functions as the Koin factory
 * lambdas, so they MUST accept `(Scope, ParametersHolder)`.
 */
val appModule: Module = module { declareDefinitions() }

/**
 * Registers every binding. Each single lambda gets Koin's Scope as this and the call's
 * ParametersHolder as it, and passes both on. No factory here reads the parameters. Because single
 * is lazy, a binding may need a type declared further down, as TokenProvider needs
 * StartupSettingsService.
 */
private fun Module.declareDefinitions() {
  // Read once, when the module is declared. Passing -Dsync.baseUrl to the JVM replaces the
  // fallback. The value goes to the token provider, the subscription gateway and both
  // collaboration factories.
  val baseUrl: String = System.getProperty("sync.baseUrl", "https://sync.example:${443}")
  // Only provideCollaborationService receives this value; -Dsync.wsUrl overrides the fallback.
  val wsUrl: String = System.getProperty("sync.wsUrl", "wss://sync.example:${443}/yjsws")

  // Platform
  single<SqlDriver> { provideSqlDriver(this, it) }
  single<ClipboardManager> { provideClipboardPlatform(this, it) }
  single<HotkeyManager> { provideHotkeyManager(this, it) }
  single<PlatformMonitor> { providePlatformMonitor(this, it) }
  single<BrowserLauncher> { provideBrowserLauncher(this, it) }
  single<ClipboardSync> { provideFocusManager(this, it) }
  single<InstanceGuard> { provideInstanceGuard(this, it) }
  single<StartupRegistrationManager> { provideStartupRegistrationManager(this, it) }
  // The services below that take a CoroutineScope all share this one instance, so cancelling it
  // stops their work together.
  single<CoroutineScope> { provideCoroutineScope(this, it) }

  // Data
  single<ClipboardDatabase> { provideDatabase(this, it) }
  // AppSettingsRepository receives this instance, which is configured by configureJson.
  single<Json> { provideJson(this, it) }
  single<ClipboardItemMapper> { provideClipboardMapper(this, it) }
  single<RecordMapper> { provideRecordMapper(this, it) }
  single<ClipboardLocalSource> { provideClipboardLocalSource(this, it) }
  single<AppSettingsRepository> { provideAppSettingsRepository(this, it) }
  single<ScratchPadLocalSource> { provideScratchPadLocalSource(this, it) }

  // Repositories
  single<ClipboardRepository> { provideClipboardRepository(this, it) }
  single<SettingsRepository> { provideSettingsRepository(this, it) }
  single<ScratchPadRepository> { provideScratchPadRepository(this, it) }
  single<NoteRepository> { provideNoteRepository(this, it) }
  // The token provider depends on the startup settings service, which in turn needs settings,
  // hotkeys, startup registration and the shared scope.
  single<TokenProvider> { provideSocketConnection(baseUrl, this, it) }
  single<StartupSettingsService> { provideStartupSettingsService(this, it) }

  // SubscriptionManager gets a private OkHttpClient built inside its factory, not the OkHttpClient
  // single declared below.
  single<SubscriptionManager> { provideHttpGateway(baseUrl, this, it) }
  single<TextDiffer> { provideTextDiffer(this, it) }
  // Building CheckpointStore also builds PresenceSync, and PresenceSync reads the client id from
  // StartupSettingsService.
  single<CheckpointStore> { provideCheckpointStore(this, it) }

  // Services
  single<PendingUpdateService> { providePendingUpdateService(this, it) }
  single<ClipboardCoordinator> { provideClipboardCoordinator(this, it) }
  single<FileTransferService> { provideFileTransferService(this, it) }
  single<FileService> { provideFileService(this, it) }
  single<ClipboardSafeService> { provideClipboardSafeService(this, it) }
  single<PresenceSync> { providePresenceSync(this, it) }

  single<WebSocketProvider> { provideWebSocketProvider(this, it) }
  // Of the bindings here, only WebSocketProvider consumes this client.
  single<OkHttpClient> { provideHttpClient(this, it) }
  single<CollaborationService> { provideCollaborationService(wsUrl, baseUrl, this, it) }
  single<CollaborationManager> { provideCollaborationManager(baseUrl, this, it) }
  single<ClipboardService> { provideClipboardService(this, it) }

  single<WindowStack> { provideWindowStack(this, it) }
  single<WorkTimeViewModel> { provideWorkTimeViewModel(this, it) }
  // These are constructed inline. Koin infers each get() from the constructor's parameter types,
  // so changing a constructor's parameter types changes which bindings are resolved.
  single<ClipboardHub> { ClipboardHub(get(), get(), get()) }
  single<ClipboardImporter> { provideClipboardImporter(this, it) }

  single<ScratchPadViewModel> { provideScratchPadViewModel(this, it) }
  single<SettingsViewModel> { SettingsViewModel(get(), get(), get(), get()) }
  single<DiffViewModel> { DiffViewModel() }
  single<NotificationHelper> { NotificationHelper() }
  single<ClipboardSubscriber> { ClipboardSubscriber(get()) }
  single<HistoryManager> { HistoryManager(get(), get()) }
  // BillingViewModel is produced by the function named provideSyncScheduler.
  single<BillingViewModel> { provideSyncScheduler(this, it) }
}

// ─────────────────────────────────────────────────────────────────────────
// Factory functions — each has a typed signature that matches its binding.
// ─────────────────────────────────────────────────────────────────────────

private fun provideSqlDriver(scope: Scope, params: ParametersHolder): SqlDriver =
    ServiceFactory.createSqlDriver()

private fun provideClipboardPlatform(scope: Scope, params: ParametersHolder): ClipboardManager =
    ServiceFactory.createClipboardManager()

private fun provideHotkeyManager(scope: Scope, params: ParametersHolder): HotkeyManager =
    ServiceFactory.createHotkeyManager()

private fun providePlatformMonitor(scope: Scope, params: ParametersHolder): PlatformMonitor =
    ServiceFactory.createPlatformMonitor()

private fun provideBrowserLauncher(scope: Scope, params: ParametersHolder): BrowserLauncher =
    ServiceFactory.createBrowserLauncher()

private fun provideFocusManager(scope: Scope, params: ParametersHolder): ClipboardSync =
    ServiceFactory.createFocusManager()

private fun provideInstanceGuard(scope: Scope, params: ParametersHolder): InstanceGuard =
    ServiceFactory.createInstanceGuard()

private fun provideStartupRegistrationManager(scope: Scope, params: ParametersHolder): StartupRegistrationManager =
    ServiceFactory.createStartupRegistrationManager()

/**
 * A supervisor job is added, so a failed child does not cancel this shared scope or its other
 * children.
 */
private fun provideCoroutineScope(scope: Scope, params: ParametersHolder): CoroutineScope =
    CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * One database wraps the single SqlDriver. The item mapper, both local sources,
 * AppSettingsRepository, the note repository and ClipboardSafeService all share it.
 */
private fun provideDatabase(scope: Scope, params: ParametersHolder): ClipboardDatabase =
    ClipboardDatabase(scope.get<SqlDriver>())

private fun provideJson(scope: Scope, params: ParametersHolder): Json =
    Json { configureJson(this) }

private fun provideClipboardMapper(scope: Scope, params: ParametersHolder): ClipboardItemMapper =
    ClipboardItemMapper(scope.get<ClipboardDatabase>())

private fun provideRecordMapper(scope: Scope, params: ParametersHolder): RecordMapper =
    RecordMapper()

/**
 * The trailing lambda supplies the history limit on demand, not as a fixed value.
 */
private fun provideClipboardLocalSource(scope: Scope, params: ParametersHolder): ClipboardLocalSource =
    ClipboardLocalSource(scope.get<ClipboardDatabase>(), scope.get<ClipboardItemMapper>()) {
        // Resolved through Koin each time the lambda runs, not when the local source is built, so
        // getSettings() is called afresh on every invocation.
        scope.get<StartupSettingsService>().getSettings().maxHistoryItems
    }

private fun provideAppSettingsRepository(scope: Scope, params: ParametersHolder): AppSettingsRepository =
    AppSettingsRepository(scope.get<ClipboardDatabase>(), scope.get<Json>())

private fun provideScratchPadLocalSource(scope: Scope, params: ParametersHolder): ScratchPadLocalSource =
    ScratchPadLocalSource(
        scope.get<ClipboardDatabase>(), scope.get<RecordMapper>()
    )

private fun provideClipboardRepository(scope: Scope, params: ParametersHolder): ClipboardRepository =
    ClipboardRepositoryImpl(scope.get<ClipboardLocalSource>())

private fun provideSettingsRepository(scope: Scope, params: ParametersHolder): SettingsRepository =
    SettingsRepositoryImpl(scope.get<AppSettingsRepository>())

private fun provideScratchPadRepository(scope: Scope, params: ParametersHolder): ScratchPadRepository =
    DocumentRepositoryImpl(scope.get<ScratchPadLocalSource>())

private fun provideNoteRepository(scope: Scope, params: ParametersHolder): NoteRepository =
    PendingUpdateRepositoryImpl(scope.get<ClipboardDatabase>())

/**
 * The TokenProvider binding is served by RoomTokenProvider, using the same base URL as the other
 * sync services.
 */
private fun provideSocketConnection(
    baseUrl: String, scope: Scope, params: ParametersHolder
): TokenProvider =
    RoomTokenProvider(baseUrl, scope.get<StartupSettingsService>())

/**
 * Building this service also builds the settings repository chain down to the database, plus the
 * hotkey and startup-registration adapters.
 */
private fun provideStartupSettingsService(scope: Scope, params: ParametersHolder): StartupSettingsService =
    StartupSettingsService(
        scope.get<SettingsRepository>(),
        scope.get<HotkeyManager>(),
        scope.get<StartupRegistrationManager>(),
        scope.get<CoroutineScope>()
    )

/**
 * Builds the HTTP client used only by SubscriptionManager. The proxy and certificate steps match
 * provideHttpClient, but this client sets just connect and read timeouts, so its write timeout and
 * retry behaviour stay at OkHttp's defaults.
 */
private fun provideHttpGateway(
    baseUrl: String, scope: Scope, params: ParametersHolder
): SubscriptionManager {
  // Read once. A proxy or certificate changed later does not reach this client, because it is
  // never rebuilt while its singleton lives.
  val settings = scope.get<StartupSettingsService>().settings
  
  val builder = OkHttpClient.Builder()
      .connectTimeout(30, TimeUnit.SECONDS)
      .readTimeout(30, TimeUnit.SECONDS)
  
  // A blank host turns the proxy off even when proxyEnabled is true. With no proxy, OkHttp uses
  // its default proxy selection.
  if (settings.proxyEnabled && settings.proxyHost.isNotBlank()) {
      // As an expression this when must be exhaustive, so adding a ProxyType constant stops
      // compilation until the constant is mapped. HTTPS maps to Proxy.Type.HTTP because
      // java.net.Proxy has no separate HTTPS type.
      val proxyType = when (settings.proxyType) {
          ProxyType.HTTP, ProxyType.HTTPS -> Proxy.Type.HTTP
          ProxyType.SOCKS4, ProxyType.SOCKS5 -> Proxy.Type.SOCKS
      }
      builder.proxy(Proxy(proxyType, InetSocketAddress(settings.proxyHost.stripScheme(), settings.proxyPort)))
      // Credentials are attached only when a username is set; a blank password is still sent with
      // a non-blank username.
      if (settings.proxyUsername.isNotBlank()) {
          // For SOCKS, installSocksAuthenticator is called with the stripped host. The basic proxy
          // authenticator below is registered for both proxy types.
          if (proxyType == Proxy.Type.SOCKS) {
              installSocksAuthenticator(settings.proxyHost.stripScheme(), settings.proxyUsername, settings.proxyPassword)
          }
          // Answers the proxy's authentication challenge with basic credentials.
          builder.proxyAuthenticator { _, response ->
              response.request.newBuilder()
                  .header("Proxy-Authorization", Credentials.basic(settings.proxyUsername, settings.proxyPassword))
                  .build()
          }
      }
  }
  // The PEM text is handed over unchanged; a blank value leaves OkHttp's default trust setup.
  if (settings.trustedCertificatePem.isNotBlank()) {
      TrustedCertificates.applyTrustedCertificate(builder, settings.trustedCertificatePem)
  }
  
  // The builder is consumed here. Every setting above is fixed into this client instance.
  val httpClient = builder.build()
  // StartupSettingsService is fetched again here, and as a single it is the same instance read
  // above.
  return SubscriptionManager(
      scope.get<StartupSettingsService>(),
      baseUrl,
      httpClient
  )
}

private fun provideTextDiffer(scope: Scope, params: ParametersHolder): TextDiffer =
    TextDiffer()

/**
 * Resolving this also builds TextDiffer and PresenceSync.
 */
private fun provideCheckpointStore(scope: Scope, params: ParametersHolder): CheckpointStore =
    CheckpointStore(
        scope.get<TextDiffer>(),
        scope.get<PresenceSync>(),
        scope.get<CoroutineScope>()
    )

private fun providePendingUpdateService(scope: Scope, params: ParametersHolder): PendingUpdateService =
    PendingUpdateService(
        scope.get<NoteRepository>(),
        scope.get<CoroutineScope>()
    )

private fun provideClipboardCoordinator(scope: Scope, params: ParametersHolder): ClipboardCoordinator =
    ClipboardCoordinator(
        scope.get<PendingUpdateService>(),
        scope.get<CoroutineScope>()
    )

private fun provideFileTransferService(scope: Scope, params: ParametersHolder): FileTransferService =
    FileTransferService()

private fun provideFileService(scope: Scope, params: ParametersHolder): FileService =
    FileService()

private fun provideClipboardSafeService(scope: Scope, params: ParametersHolder): ClipboardSafeService =
    ClipboardSafeService(scope.get<ClipboardDatabase>())

/**
 * The client id is taken once, when PresenceSync is first built.
 */
private fun providePresenceSync(scope: Scope, params: ParametersHolder): PresenceSync =
    PresenceSync(scope.get<StartupSettingsService>().settings.clientId)

private fun provideWebSocketProvider(scope: Scope, params: ParametersHolder): WebSocketProvider =
    WebSocketProvider(
        scope.get<OkHttpClient>(),
        scope.get<CoroutineScope>(),
        scope.get<StartupSettingsService>()
    )

/**
 * Builds the general client used for WebSocketProvider. It adds a 30-second write timeout and
 * explicit retry on connection failure to the same proxy and certificate rules as
 * provideHttpGateway.
 */
private fun provideHttpClient(scope: Scope, params: ParametersHolder): OkHttpClient {
    // A snapshot taken when the client is first built, as in provideHttpGateway.
    val settings = scope.get<StartupSettingsService>().settings
    val builder = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
    
    // The same proxy rules as the subscription client: a blank host disables the proxy, and HTTPS
    // maps to an HTTP-type proxy.
    if (settings.proxyEnabled && settings.proxyHost.isNotBlank()) {
        val proxyType = when (settings.proxyType) {
            ProxyType.HTTP, ProxyType.HTTPS -> Proxy.Type.HTTP
            ProxyType.SOCKS4, ProxyType.SOCKS5 -> Proxy.Type.SOCKS
        }
        builder.proxy(Proxy(proxyType, InetSocketAddress(settings.proxyHost.stripScheme(), settings.proxyPort)))
        if (settings.proxyUsername.isNotBlank()) {
            if (proxyType == Proxy.Type.SOCKS) {
                installSocksAuthenticator(settings.proxyHost.stripScheme(), settings.proxyUsername, settings.proxyPassword)
            }
            // Answers the proxy's authentication challenge with basic credentials.
            builder.proxyAuthenticator { _, response ->
                response.request.newBuilder()
                    .header("Proxy-Authorization", Credentials.basic(settings.proxyUsername, settings.proxyPassword))
                    .build()
            }
        }
    }
    // The certificate is applied only when the PEM text is non-blank.
    if (settings.trustedCertificatePem.isNotBlank()) {
        TrustedCertificates.applyTrustedCertificate(builder, settings.trustedCertificatePem)
    }
    return builder.build()
}

/**
 * The WebSocket URL comes before the base URL. Both are strings, so swapping them at the call site
 * would still compile.
 */
private fun provideCollaborationService(
    wsUrl: String,
    baseUrl: String,
    scope: Scope,
    params: ParametersHolder
): CollaborationService =
    CollaborationService(
        scope.get<TokenProvider>(),
        scope.get<PresenceSync>(),
        scope.get<StartupSettingsService>(),
        scope.get<CheckpointStore>(),
        scope.get<CoroutineScope>(),
        wsUrl,
        baseUrl,
        scope.get<WebSocketProvider>(),
    )

/**
 * Resolving this needs CollaborationService and SubscriptionManager, so its first resolution
 * builds both OkHttp clients and the WebSocket provider.
 */
private fun provideCollaborationManager(baseUrl: String, scope: Scope, params: ParametersHolder): CollaborationManager =
    CollaborationManager(
        scope.get<ScratchPadRepository>(),
        scope.get<TokenProvider>(),
        scope.get<CheckpointStore>(),
        scope.get<StartupSettingsService>(),
        scope.get<ClipboardCoordinator>(),
        scope.get<PresenceSync>(),
        scope.get<FileService>(),
        scope.get<CollaborationService>(),
        scope.get<CoroutineScope>(),
        scope.get<SubscriptionManager>(),
        baseUrl,
    )

private fun provideClipboardService(scope: Scope, params: ParametersHolder): ClipboardService =
    ClipboardService(
        scope.get<ClipboardRepository>(),
        scope.get<ClipboardManager>(),
        scope.get<CoroutineScope>(),
    )

private fun provideWindowStack(scope: Scope, params: ParametersHolder): WindowStack =
    WindowStack()

private fun provideWorkTimeViewModel(scope: Scope, params: ParametersHolder): WorkTimeViewModel =
    WorkTimeViewModel(
        scope.get<ClipboardRepository>(),
        scope.get<StartupSettingsService>(),
        scope.get<CoroutineScope>()
    )

/**
 * Because CollaborationManager is a dependency, the first ClipboardImporter resolution builds the
 * whole sync graph.
 */
private fun provideClipboardImporter(scope: Scope, params: ParametersHolder): ClipboardImporter =
    ClipboardImporter(
        scope.get<StartupSettingsService>(),
        scope.get<ClipboardManager>(),
        scope.get<WindowStack>(),
        scope.get<CollaborationManager>(),
    )

/**
 * This also pulls in CollaborationManager with its sync graph, plus the clipboard service, which
 * depends on ClipboardRepository and ClipboardManager.
 */
private fun provideScratchPadViewModel(scope: Scope, params: ParametersHolder): ScratchPadViewModel =
    ScratchPadViewModel(
        scope.get<CollaborationManager>(),
        scope.get<WindowStack>(),
        scope.get<FileTransferService>(),
        scope.get<ClipboardManager>(),
        scope.get<ClipboardService>(),
    )

/**
 * Shares the SubscriptionManager, and so its dedicated HTTP client, with CollaborationManager.
 */
private fun provideSyncScheduler(scope: Scope, params: ParametersHolder): BillingViewModel =
    BillingViewModel(
        scope.get<StartupSettingsService>(),
        scope.get<SubscriptionManager>(),
        scope.get<BrowserLauncher>(),
    )

/**
 * With ignoreUnknownKeys, JSON that carries fields the target class lacks is decoded with those
 * fields dropped, instead of throwing.
 */
private fun configureJson(builder: JsonBuilder) { builder.ignoreUnknownKeys = true }

/**
 * Surrounding whitespace is removed, then only these four lowercase schemes, in order, then
 * surrounding whitespace again; other prefixes or uppercase forms pass through unchanged.
 */
private fun String.stripScheme(): String =
    trim().removePrefix("http://").removePrefix("https://").removePrefix("socks4://").removePrefix("socks5://").trim()
