/*
 * Exception whose message says an active workout must end before sign-out.
 */
package com.oblafen.ring.data.cloud

class ActiveWorkoutLogoutException : IllegalStateException("End the active workout before signing out")
