/*
 * Declares the health analysis content version as one shared constant.
 */
package com.oblafen.ring.data.health.analysis

const val HEALTH_ANALYSIS_CONTENT_VERSION: String = "1.1.0"
