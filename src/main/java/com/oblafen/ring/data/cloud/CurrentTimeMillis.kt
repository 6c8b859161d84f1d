/*
 * Holds a file-private function reference to System.currentTimeMillis for wall-clock milliseconds.
 */
package com.oblafen.ring.data.cloud

private val CurrentTimeMillis = System::currentTimeMillis
