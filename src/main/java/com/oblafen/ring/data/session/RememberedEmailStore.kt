/*
 * Declares loading and saving of one remembered email address, both nullable.
 */
package com.oblafen.ring.data.session

interface RememberedEmailStore {
    fun load(): String?

    fun save(email: String?)
}
