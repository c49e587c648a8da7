package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * App settings.
 *
 * activePlan: plan state.
 */
@Serializable
data class AppSettings(
    val maxHistoryItems: Int = 1000,
    val startWithSystem: Boolean = true,
    val hotkeyModifiersClipboard: String = "Cmd+Shift",
    val hotkeyModifiersScratchPad: String = "Cmd+Shift",
    val hotkeyKeyClipboard: Char = 'V',
    val hotkeyKeyScratchPad: Char = 'M',
    val maxItemSizeMB: Int = 10,
    val isFirstStart: Boolean = true,
    val eulaAccepted: Boolean = false,
    val eulaAcceptedVersion: String? = null,
    val eulaAcceptedDate: Long? = null,
    val clientId: Int, // Required, has no default
    val appVersion: String = "1.0.11",
    // Proxy configuration
    val proxyEnabled: Boolean = false,
    val proxyType: ProxyType = ProxyType.HTTP,
    val proxyHost: String = "",
    val proxyPort: Int = 8080,
    val proxyUsername: String = "", // Optional
    val proxyPassword: String = "", // Optional
    val proxyDomain: String = "", // Optional
    val trustedCertificatePem: String = "", // Custom root certificate in PEM format
    val pasteDelay: Int = 0,
    val retentionDays: Int = 0,
    val workTimeMinutesPerCopy: Int = 30,
    val purchaseToken: String? = null,
    val jwtApiToken: String? = null,
    val activePlan: ActivePlan = ActivePlan(),
    val thankYouVersionPurchased: Boolean = false,
)
