/*
 * enableNfcReaderMode registers this object as the adapter's reader callback, or tells the
 * listener why it cannot. For each tag, read selects the payment directory and then its first
 * application, gets processing options, and reads the records the AFL lists. It passes the first
 * answer that yields both a number and an expiry to onCardReadSuccess. find parses the TLV answers
 * along the way.
 */
package com.cybefen.sdk.utils.nfc

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep

/** Reads a contactless card's number and expiry the EMV way, in the activity's reader mode. */
class MFNfcCardReader(private val activity: Activity, private val listener: CardReaderListener) :
    NfcAdapter.ReaderCallback {

    interface CardReaderListener {
        fun onCardReadSuccess(cardNumber: String, expireMonth: String, expireYear: String) {}
        fun onNfcNotSupported() {}
        fun onNfcNotEnabled() {}
        fun onCardReadStarted() {}
        fun onCardReadFinished() {}
    }

    fun enableNfcReaderMode() {
        val adapter = NfcAdapter.getDefaultAdapter(activity)
        when {
            adapter == null -> listener.onNfcNotSupported()
            !adapter.isEnabled -> listener.onNfcNotEnabled()
            else -> adapter.enableReaderMode(
                activity, this,
                NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null
            )
        }
    }

    fun disableNfcReaderMode() = NfcAdapter.getDefaultAdapter(activity)?.disableReaderMode(activity)

    /**
     * onCardReadFinished runs in finally, so it always follows onCardReadStarted, even when the
     * card is lost mid-read.
     */
    override fun onTagDiscovered(tag: Tag) {
        listener.onCardReadStarted()
        try {
            IsoDep.get(tag)?.use {
                it.connect()
                read(it)?.let { (number, month, year) -> listener.onCardReadSuccess(number, month, year) }
            }
        } catch (e: Exception) {
            // A lost card or a malformed answer fills nothing.
        } finally {
            listener.onCardReadFinished()
        }
    }

    /** The card number, expiry month (MM) and year (YY). */
    private fun read(isoDep: IsoDep): List<String>? {
        // Keeps an answer only if it ends in status 9000, and strips those two bytes: 6F009000
        // gives 6F00. Any other status gives null.
        fun command(vararg apdu: Byte) = isoDep.transceive(apdu).let { if (hex(it).endsWith("9000")) it.copyOf(it.size - 2) else null }
        fun select(name: ByteArray) = command(0, 0xA4.toByte(), 4, 0, name.size.toByte(), *name, 0)
        // The application id is tag 4F, which find reaches inside the directory's nested
        // templates.
        val aid = find(select("2PAY.SYS.DDF01".toByteArray()) ?: return null, 0x4F) ?: return null
        select(aid) ?: return null
        val options = command(0x80.toByte(), 0xA8.toByte(), 0, 0, 2, 0x83.toByte(), 0, 0) ?: return null
        // Format 1 (tag 80) holds the AIP's two bytes, then the AFL; format 2 holds the AFL in tag 94.
        val afl = find(options, 0x94) ?: find(options, 0x80)?.drop(2)?.toByteArray() ?: ByteArray(0)
        val records = mutableListOf(options)
        // Each AFL entry is four bytes: the SFI shifted left three bits, the first record, the
        // last record, and a count that is not used here.
        for (entry in afl.indices step 4) for (record in afl[entry + 1]..afl[entry + 2]) {
            // P2 is the SFI byte plus 4, which reads by record number: SFI 1 is byte 08, giving
            // 0C. A record that fails is skipped.
            command(0, 0xB2.toByte(), record.toByte(), (afl[entry] + 4).toByte(), 0)?.let { records += it }
        }
        for (data in records) {
            // Track 2 equivalent data: the PAN, a separator D, then the expiry as YYMM.
            val track2 = find(data, 0x57)?.let { hex(it).split('D') }?.takeIf { it.size > 1 }
            // Without track 2, tag 5A gives the PAN with its F padding trimmed; a record that has
            // neither is passed over.
            val pan = track2?.get(0) ?: find(data, 0x5A)?.let { hex(it).trimEnd('F') } ?: continue
            val expiry = track2?.get(1) ?: find(data, 0x5F24)?.let { hex(it) } ?: continue
            // Track 2 ending in D2812… gives month 12 and year 28. An expiry shorter than four
            // digits throws, and onTagDiscovered swallows the error.
            return listOf(pan, expiry.substring(2, 4), expiry.substring(0, 2))
        }
        return null
    }

    /** The value of [tag] in BER-TLV [data], nested objects included. */
    private fun find(data: ByteArray, tag: Int): ByteArray? {
        var i = 0
        while (i < data.size) {
            val first = data[i++].toInt() and 0xFF
            var current = first
            // When the low five bits are all set, the tag takes two bytes: 5F then 24 becomes
            // 0x5F24.
            if (first and 0x1F == 0x1F) current = current shl 8 or (data[i++].toInt() and 0xFF)
            var length = data[i++].toInt() and 0xFF
            // Above 0x80, the low bits count the length bytes that follow: 81 20 means 32.
            if (length > 0x80) length = (1..(length and 0x7F)).fold(0) { n, _ -> n shl 8 or (data[i++].toInt() and 0xFF) }
            val value = data.copyOfRange(i, i + length)
            if (current == tag) return value
            // Bit 0x20 marks a constructed object, which is searched before its next sibling, so
            // the first match in depth-first order wins.
            if (first and 0x20 != 0) find(value, tag)?.let { return it }
            i += length
        }
        return null
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }
}
