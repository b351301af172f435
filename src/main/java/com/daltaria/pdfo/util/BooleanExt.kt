/*
 * Turns a null Boolean into false, so callers always get a non-null value.
 */
package com.daltaria.pdfo.util

fun Boolean?.nullToFalse() = this ?: false
