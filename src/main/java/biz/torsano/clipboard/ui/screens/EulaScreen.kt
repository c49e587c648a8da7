/*
 * Shows a license agreement that the user must scroll through before accepting it. EulaScreen lays
 * out a fixed header, a scrollable body filled by EulaContent and a fixed footer with the decline
 * and accept actions. SectionTitle and SectionContent give the body's headings and paragraphs a
 * shared style. A single remembered flag, set by watching the scroll position, drives four things:
 * whether Accept is enabled, the fading overlay, the bottom spacer and the hint line. The caller
 * learns the outcome only through the onAccept and onDecline callbacks.
 */
package biz.torsano.clipboard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.torsano.clipboard.platform.BrowserLauncher
import biz.torsano.clipboard.ui.theme.CunningClipboardTheme
import java.time.LocalDate

/**
 * Renders the agreement and reports the user's choice through the two callbacks; the modifier
 * parameter is applied only to the outer Surface. Accept stays disabled until the body has been
 * scrolled close to its end, while Decline can be pressed at any time.
 */
@Composable
fun EulaScreen(
        onAccept: () -> Unit,
        onDecline: () -> Unit,
        modifier: Modifier = Modifier
) {
        // Shared by the body Column's verticalScroll and the effect below, so the effect reads the
        // same offset and maximum that the user is scrolling.
        val scrollState = rememberScrollState()
        // Only ever moves from false to true, because nothing here sets it back. Once the end is
        // reached, Accept stays enabled for as long as this remembered state stays in the
        // composition.
        var scrolledToEnd by remember { mutableStateOf(false) }
        val browser = BrowserLauncher()

        // Check if scrolled to end
        LaunchedEffect(scrollState.value) {
                // The effect is keyed on the scroll offset, so it restarts on every change of
                // position and checks the threshold again. Offsets are in pixels: with a maxValue
                // of 2400 the flag flips once the value reaches 2300. If the body fits without
                // scrolling, maxValue is 0 and 0 >= -100 holds, so the flag is set on the first
                // composition.
                if (!scrolledToEnd &&
                                scrollState.value >= scrollState.maxValue - 100 // Allow some buffer
                ) {
                        // Setting the flag recomposes the screen, which removes the spacer, the
                        // overlay and the hint and enables Accept. Removing the spacer also
                        // shrinks maxValue by its height.
                        scrolledToEnd = true
                }
        }

        CunningClipboardTheme {
                // fillMaxSize combined with the caller's modifier makes the screen fill its whole
                // slot. This background color is also the opaque end of the overlay gradient, so
                // the fade blends into the page.
                Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        Column(
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                        ) {
                                // The header sits outside the scroll area, so the title stays
                                // visible while the body scrolls.
                                Surface(
                                        modifier = Modifier.fillMaxWidth(),
                                        color = MaterialTheme.colorScheme.primary,
                                        tonalElevation = 3.dp
                                ) {
                                        Text(
                                                text = "End User License Agreement",
                                                modifier = Modifier.padding(24.dp),
                                                style = MaterialTheme.typography.headlineSmall,
                                                color = MaterialTheme.colorScheme.onPrimary
                                        )
                                }
                                // weight(1f) gives this Box all the height left between header and
                                // footer. That bounded height lets the inner Column scroll instead
                                // of pushing the footer off screen, and it gives the overlay a
                                // bottom edge to align to.
                                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                                        // The padding comes after verticalScroll, so the 24.dp
                                        // inset scrolls with the content rather than staying fixed
                                        // at the viewport edges.
                                        Column(
                                                modifier = Modifier.fillMaxSize().verticalScroll(scrollState).padding(24.dp),
                                                verticalArrangement = Arrangement.Top,
                                                horizontalAlignment = Alignment.Start
                                        ) {
                                                EulaContent()
                                                // Adds 100.dp of scroll room while the flag is
                                                // false, the same height as the overlay. This lets
                                                // the last lines of the agreement be scrolled up
                                                // past the fading overlay instead of staying covered
                                                // by it. It goes away together with the overlay once
                                                // the flag is set.
                                                if (!scrolledToEnd) {
                                                        Spacer(modifier = Modifier.height(100.dp))
                                                }
                                        }
                                        // Placed after the scrolling Column in the same Box, so it
                                        // draws on top of the text along the bottom edge. The
                                        // gradient runs from a fully transparent background color
                                        // to the opaque one, so the text fades out behind the
                                        // label.
                                        if (!scrolledToEnd) {
                                                // Fading hint over the bottom edge until the end is reached
                                                Box(
                                                        modifier = Modifier
                                                                .align(Alignment.BottomCenter)
                                                                .fillMaxWidth()
                                                                .height(100.dp)
                                                                .background(
                                                                        Brush.verticalGradient(
                                                                                listOf(
                                                                                        MaterialTheme.colorScheme.background.copy(alpha = 0f),
                                                                                        MaterialTheme.colorScheme.background
                                                                                )
                                                                        )
                                                                ),
                                                        contentAlignment = Alignment.Center
                                                ) {
                                                        Text(
                                                                text="↓ Scroll down to read more ↓",
                                                                color = MaterialTheme.colorScheme.primary,
                                                                style = MaterialTheme.typography.bodyMedium
                                                        )
                                                }
                                        }
                                }
                                // The footer sits below the weighted Box, so it stays on screen
                                // whatever the scroll position is.
                                Surface(modifier = Modifier.fillMaxWidth(), tonalElevation = 3.dp) {
                                        Column(
                                                modifier = Modifier.padding(24.dp),
                                                verticalArrangement = Arrangement.Top,
                                                horizontalAlignment = Alignment.Start
                                        ) {
                                                // Only hands the link to the BrowserLauncher created
                                                // above. It does not touch scrolledToEnd, so opening
                                                // the full terms does not enable Accept.
                                                TextButton(
                                                        onClick={
                                                                browser.openUrl("https://acme.example/terms_conditions_acme_clipboard_v1")
                                                        },
                                                        modifier = Modifier.align(Alignment.CenterHorizontally)
                                                ) {
                                                        Text("View Full Terms")
                                                }
                                                // Both buttons get weight 1f, so they split the row
                                                // width equally after the 16.dp gap between them.
                                                Row(
                                                        modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                                                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                                                        verticalAlignment = Alignment.Top
                                                ) {
                                                        // Decline has no enabled guard, so a tap always goes
                                                        // straight to onDecline.
                                                        OutlinedButton(
                                                                onClick=onDecline,
                                                                modifier = Modifier.weight(1f)
                                                        ) {
                                                                Text("Decline")
                                                        }
                                                        // enabled follows the flag. While the flag is false
                                                        // the button ignores taps and onAccept is never
                                                        // called.
                                                        Button(
                                                                onClick=onAccept,
                                                                modifier = Modifier.weight(1f),
                                                                enabled = scrolledToEnd
                                                        ) {
                                                                Text("Accept")
                                                        }
                                                }
                                                // This hint disappears in the same recomposition
                                                // that enables Accept, so the two never disagree.
                                                if (!scrolledToEnd) {
                                                        Text(
                                                                text="Please read the entire agreement to enable the Accept button",
                                                                modifier = Modifier.fillMaxWidth().padding(top=8.dp),
                                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                                textAlign = TextAlign.Center,
                                                                style = MaterialTheme.typography.bodySmall
                                                        )
                                                }
                                        }
                                }
                        }
                }
        }
}

/**
 * Static body of the agreement: a centered title and a date line, a divider, then ten numbered
 * sections, each a SectionTitle followed by a SectionContent. The 16.dp spacing of this Column
 * applies between every pair of children, so each heading's own 8.dp top padding gives 24.dp above
 * it. The total height of this content sets the scroll range that EulaScreen measures to decide
 * when Accept unlocks.
 */
@Composable
private fun EulaContent() {
        // Legal document styling
        Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
        ) {
                Text(
                        text="ACME CLIPBOARD END USER LICENSE AGREEMENT",
                        modifier = Modifier.fillMaxWidth(),
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleLarge
                )
                Text(
                        text="Last Updated: ${LocalDate.now()}",
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium
                )
                // The divider's 8.dp vertical padding adds to the Column's 16.dp spacing on both
                // sides, which sets the header block apart from section one.
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                SectionTitle("1. ACCEPTANCE OF TERMS")
                // Each section body is one string rendered as a single Text. Paragraphs are
                // separated by a blank line (\n\n), and list items are a bullet character followed
                // by \n, since SectionContent does no list handling of its own.
                SectionContent(
                        "By downloading, installing, or using Acme Clipboard (\"Software\"), you agree to be bound by the terms of this End User License Agreement (\"Agreement\"). If you do not agree to these terms, do not install or use the Software.\n\nThis Agreement is between you (\"User\", \"you\") and Acme Apps (\"Company\", \"we\", \"us\")."
                )
                SectionTitle("2. GRANT OF LICENSE")
                // The + pieces join into one string before SectionContent receives it. A missing
                // \n at the end of a piece would run two bullet items onto one line.
                SectionContent(
                        "Subject to your compliance with this Agreement, we grant you a limited, non-exclusive, non-transferable, revocable license to:\n\n" +
                                "• Install and use the Software on any number of devices you own or control\n" +
                                "• Use the Software for personal or commercial purposes\n" +
                                "• Access collaboration features based on your subscription plan\n\n" +
                                "This license does not allow you to:\n" +
                                "• Distribute, sell, lease, or sublicense the Software\n" +
                                "• Reverse engineer, decompile, or disassemble the Software\n" +
                                "• Remove or alter any proprietary notices or labels\n" +
                                "• Use the Software for any unlawful purpose"
                )
                SectionTitle("3. SUBSCRIPTION PLANS")
                // Same layout as the license section: an intro paragraph, a blank line, bullet
                // lines, then a closing paragraph.
                SectionContent(
                        "The Software offers different subscription tiers:\n\n" +
                                "• Free Plan: Basic features with limited collaboration\n" +
                                "• Standard Plan: Enhanced collaboration features and storage\n" +
                                "• Pro Plan: All features unlocked with maximum limits\n\n" +
                                "Subscription fees are processed through our payment partner Paddle. " +
                                "You may cancel your subscription at any time through the emails sent by Paddle."
                )
                SectionTitle("4. PRIVACY AND DATA COLLECTION")
                SectionContent(
                        "The Software collects and processes:\n\n" +
                                "• Clipboard content stored locally on your device\n" +
                                "• Email address for account creation and authentication\n" +
                                "• Usage data for improving the service\n" +
                                "• Collaboration data when using shared features\n\n" +
                                "We do not sell your data to third parties. Clipboard content is encrypted during collaboration sessions. For full details, see our Privacy Policy."
                )
                SectionTitle("5. INTELLECTUAL PROPERTY")
                SectionContent(
                        "The Software and all related materials are owned by Acme Apps and are protected by copyright and other intellectual property laws. " +
                                "You retain ownership of any content you create using the Software.\n\n" +
                                "By using collaboration features, you grant other participants in your " +
                                "collaboration session the right to view and modify shared content during the session."
                )
                SectionTitle("6. DISCLAIMERS AND LIMITATIONS")
                SectionContent(
                        "THE SOFTWARE IS PROVIDED \"AS IS\" WITHOUT WARRANTY OF ANY KIND. " +
                                "WE DISCLAIM ALL WARRANTIES, EXPRESS OR IMPLIED, INCLUDING MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE.\n\n" +
                                "IN NO EVENT SHALL WE BE LIABLE FOR ANY INDIRECT, INCIDENTAL, SPECIAL, " +
                                "OR CONSEQUENTIAL DAMAGES ARISING FROM YOUR USE OF THE SOFTWARE.\n\n" +
                                "Some jurisdictions do not allow the exclusion of certain warranties or limitations of liability, so some of the above may not apply to you."
                )
                SectionTitle("7. TERMINATION")
                SectionContent(
                        "This Agreement remains in effect until terminated. You may terminate it at any time by uninstalling the Software and deleting all copies.\n\n" +
                                "We may terminate this Agreement if you breach any of its terms. " +
                                "Upon termination, you must cease all use of the Software and delete all copies."
                )
                SectionTitle("8. UPDATES AND MODIFICATIONS")
                SectionContent(
                        "We may update the Software and this Agreement from time to time. " +
                                "Continued use of the Software after updates constitutes acceptance of any changes.\n\n" +
                                "We will notify you of significant changes to this Agreement through the Software or via email."
                )
                SectionTitle("9. GENERAL PROVISIONS")
                // This section has no intro paragraph, so the string starts directly with the
                // first bullet.
                SectionContent(
                        "• Governing Law: This Agreement is governed by the laws of Germany\n" +
                                "• Entire Agreement: This Agreement constitutes the entire agreement between you and us\n" +
                                "• Severability: If any provision is found invalid, the remaining provisions continue in effect\n" +
                                "• No Waiver: Our failure to enforce any provision is not a waiver of that provision"
                )
                SectionTitle("10. CONTACT INFORMATION")
                SectionContent(
                        "If you have questions about this Agreement, please contact us at:\n\n" +
                                "Acme Apps\n" +
                                "Email: support@acme.example\n" +
                                "Website: https://acme.example"
                )
        }
}

/**
 * Heading style shared by every section. The 8.dp top padding adds to the parent's 16.dp spacing,
 * so each heading stands further from the previous paragraph than from its own body.
 */
@Composable
private fun SectionTitle(text: String) {
        Text(
                text = text,
                modifier = Modifier.padding(top = 8.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
        )
}

/**
 * Paragraph style for every section body. The explicit onSurface color and 24.sp lineHeight are
 * passed as Text parameters, so they override the matching values of the bodyMedium style. That
 * line height keeps the bullet lists readable.
 */
@Composable
private fun SectionContent(text: String) {
        Text(
                text = text,
                color = MaterialTheme.colorScheme.onSurface,
                lineHeight = 24.sp,
                style = MaterialTheme.typography.bodyMedium
        )
}
