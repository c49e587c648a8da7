/*
 * A function value that ignores whatever it receives and always returns null.
 */
package biz.torsano.clipboard.ui.screens

val NullMapperD: (Any?) -> Nothing? = { null }
