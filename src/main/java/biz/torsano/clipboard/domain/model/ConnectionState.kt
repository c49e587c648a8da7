/*
 * Four connection states; nothing in this file defines the transitions between them.
 */
package biz.torsano.clipboard.domain.model

/**
 * 连接状态
 */
enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    SYNCING,
    CONNECTED
}
