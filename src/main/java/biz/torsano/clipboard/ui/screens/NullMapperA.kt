/*
 * A shared function value that ignores its argument and always returns null.
 */
package biz.torsano.clipboard.ui.screens

val NullMapperA: (Any?) -> Nothing? = { null }
