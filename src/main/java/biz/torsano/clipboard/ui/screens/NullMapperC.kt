/*
 * A function value that accepts any argument, ignores it and always returns null.
 */
package biz.torsano.clipboard.ui.screens

val NullMapperC: (Any?) -> Nothing? = { null }
