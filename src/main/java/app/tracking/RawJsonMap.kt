/*
 * Reads a raw resource holding a JSON object of strings into a HashMap with Gson when constructed.
 * A failure is recorded instead of thrown, and values stays empty when parsing fails.
 */
package app.tracking

import app.base.BaseApplication
import com.google.gson.Gson

public class RawJsonMap(private val resId: Int) {
    private var values = HashMap<String, String>()
    init {
        try {
            BaseApplication.instance.resources.openRawResource(resId)
                .bufferedReader().use { reader ->
                    values = Gson().fromJson(reader, StringMapTypeToken().type)
                }
        } catch (e: Exception) {
            app.reload.recordError(java.lang.Exception("Adjust: ${e.message}"))
        }
    }

    public fun getValues() : HashMap<String, String>{
        return values;
    }

}
