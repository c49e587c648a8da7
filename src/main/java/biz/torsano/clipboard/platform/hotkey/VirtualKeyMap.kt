package biz.torsano.clipboard.platform.hotkey

import java.awt.event.KeyEvent

/**
 * Hotkey characters ('A'-'Z', '0'-'9') to their java.awt.event.KeyEvent virtual key codes.
 */
object VirtualKeyMap {
    val map: Map<Char, Int> =
        ('A'..'Z').associateWith { KeyEvent.VK_A + (it - 'A') } +
            ('0'..'9').associateWith { KeyEvent.VK_0 + (it - '0') }
}
