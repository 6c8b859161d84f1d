package com.oblafen.ring.testing

import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone

/**
 * Surefire's listener in each test JVM, before any test: the default time zone is the whole-hour offset whose
 * local clock reads about noon, so that data the tests seed some hours before now ends on the local today,
 * whatever the hour a run starts at (a run just after midnight would otherwise put last night's sleep and the last
 * hour's steps on yesterday).
 */
class MiddayZone : RunListener() {
    override fun testRunStarted(description: Description?) {
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).hour)))
    }
}
