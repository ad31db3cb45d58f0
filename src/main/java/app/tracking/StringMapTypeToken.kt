/*
 * Captures the HashMap<String, String> type for Gson, which generic erasure would otherwise lose.
 */
package app.tracking

import com.google.gson.reflect.TypeToken

internal class StringMapTypeToken : TypeToken<HashMap<String, String>>()
