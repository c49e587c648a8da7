package biz.torsano.clipboard.domain.model

/**
 * Represents a user's role in a shared clipboard.
 */
enum class Role {
    /**
     * Only these two roles exist; matches on Role cover both.
     */
    OWNER,
    VIEWER
}
