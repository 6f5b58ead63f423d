// Stand-in for the device's contacts provider (ContactsContract), which Robolectric lacks: only what
// MainActivity's queries and updates touch, over contacts kept in memory. The tests and the start example
// register it under ContactsContract.AUTHORITY and put contacts on the device with add().
package com.android.providers.contacts

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import android.telephony.PhoneNumberUtils

class ContactsProvider : ContentProvider() {
    private class Contact(val id: Long, val name: String, val numbers: List<String>, var ringtone: String?)

    private val contacts = ArrayList<Contact>()

    /** Puts a contact with these phone numbers (maybe none) on the device. */
    fun add(name: String, vararg numbers: String) {
        contacts.add(Contact(contacts.size + 1L, name, numbers.toList(), null))
    }

    override fun onCreate() = true

    /**
     * contacts: every contact; data/phones: the numbers of the contact whose id is the selection's
     * argument; phone_lookup/NUMBER: the contacts that have that number.
     */
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = when (uri.pathSegments.firstOrNull()) {
        "contacts" -> MatrixCursor(arrayOf(Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER, Contacts.CUSTOM_RINGTONE)).apply {
            contacts.forEach { addRow(arrayOf<Any?>(it.id, it.name, if (it.numbers.isEmpty()) 0 else 1, it.ringtone)) }
        }
        "data" -> MatrixCursor(arrayOf(Phone.CONTACT_ID, Phone.NUMBER)).apply {
            contacts.filter { selectionArgs == null || it.id.toString() == selectionArgs[0] }
                .forEach { contact -> contact.numbers.forEach { addRow(arrayOf<Any?>(contact.id, it)) } }
        }
        "phone_lookup" -> MatrixCursor(arrayOf(Contacts._ID, Contacts.LOOKUP_KEY)).apply {
            val number = PhoneNumberUtils.normalizeNumber(uri.lastPathSegment)
            contacts.filter { contact -> contact.numbers.any { PhoneNumberUtils.normalizeNumber(it) == number } }
                .forEach { addRow(arrayOf<Any?>(it.id, it.id.toString())) }
        }
        else -> null
    }

    /** A contact's lookup URI (contacts/lookup/KEY/ID) keeps the CUSTOM_RINGTONE it is given. */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val contact = contacts.find { it.id.toString() == uri.lastPathSegment }
        if (contact == null || values?.containsKey(Contacts.CUSTOM_RINGTONE) != true) return 0
        contact.ringtone = values.getAsString(Contacts.CUSTOM_RINGTONE)
        return 1
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun getType(uri: Uri): String? = null
}
