/*
 * An Exception subclass that carries only a message string and no cause.
 */
package biz.torsano.clipboard.icons

class SyncException(message: String) : Exception(message)
