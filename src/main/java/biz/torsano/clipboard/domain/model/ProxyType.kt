/*
 * Four proxy protocols, marked so kotlinx.serialization can encode them, by default as their
 * constant names.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * 代理类型枚举类
 */
@Serializable
enum class ProxyType {
    HTTP,
    HTTPS,
    SOCKS4,
    SOCKS5
}
