// Stand-in for the save-sync provider's account screen (a cloud-drive sign-in, not available here): the local folder
// needs no sign-in, so the screen closes at once with an OK result.
package ke

import android.app.Activity
import android.os.Bundle

class SaveSyncSettingsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_OK)
        finish()
    }
}
