package co.solvaza.library.managers

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.text.DateFormat
import java.util.Date

/**
 * Writes dates as epoch milliseconds. Reads epoch milliseconds given as a number or a string, and
 * falls back to the default date text format; unreadable text gives null.
 */
class ImprovedDateTypeAdapter : TypeAdapter<Date>() {
    override fun write(out: JsonWriter, value: Date?) {
        // Null is written as JSON null, which read turns back into null.
        if (value == null) out.nullValue() else out.value(value.time)
    }

    override fun read(reader: JsonReader): Date? {
        return when (reader.peek()) {
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            // The number must fit a Long. nextLong throws on fractional values.
            JsonToken.NUMBER -> Date(reader.nextLong())
            else -> {
                val text = reader.nextString()
                // Digit strings are read as epoch milliseconds first, so "1000" gives one second
                // past the epoch.
                text.toLongOrNull()?.let { Date(it) }
                    ?: try {
                        // Uses the default locale's format, so the accepted text depends on device
                        // settings.
                        DateFormat.getDateTimeInstance().parse(text)
                    } catch (e: Exception) {
                        null
                    }
            }
        }
    }
}
