package app.reload

import co.solvaza.library.objects.ForceUpdateModel
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.stopApp

/** Force-update: the remote model parsed by ForceUpdateModel, then isForceUpdateRequired for each check type. */
@RunWith(RobolectricTestRunner::class)
class ForceUpdateTest {

    @After
    fun tearDown() = stopApp()

    /**
     * Parses the JSON, then asks whether the installed version code must update.
     */
    private fun required(json: String, installed: Int) = isForceUpdateRequired(ForceUpdateModel.parse(json), installed)

    @Test
    fun versionRulesDecideTheUpdate() {
        // blank type means TO: every install older than version
        assertEquals(listOf(true, false), listOf(9, 10).map { required("""{"isForceUpdate":true,"version":10}""", it) })
        // FROM_TO: both bounds exclusive
        assertEquals(listOf(false, true, false), listOf(5, 6, 10).map {
            // Only 6 asks for the update: 5 is the lower bound and 10 the upper, and both are
            // excluded.
            required("""{"type":"from_to","version":5,"endVersion":10}""", it)
        })
        // The "like" type matches one version: 7 asks for the update, 8 does not.
        assertEquals(listOf(true, false), listOf(7, 8).map { required("""{"type":"like","version":7}""", it) })
    }

    @Test
    fun malformedOrUnknownModelsAskForNoUpdate() {
        // JSON that cannot be parsed gives a model that requires no update.
        assertEquals(false, required("not json", 1))
        // An unknown type never forces an update, even for an install far older than version.
        assertEquals(false, required("""{"type":"newer","version":10}""", 1))
        assertEquals(false, ForceUpdateModel.parse("not json").isForceUpdate)
    }
}
