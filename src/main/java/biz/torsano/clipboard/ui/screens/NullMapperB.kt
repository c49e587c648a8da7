/*
 * A shared function value that discards its argument and always yields null.
 */
package biz.torsano.clipboard.ui.screens

val NullMapperB: (Any?) -> Nothing? = { null }
