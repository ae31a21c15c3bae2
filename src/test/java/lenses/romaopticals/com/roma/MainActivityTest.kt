/*
 * Checks that the launch intent names MainActivity, and that the activity built from that intent
 * resumes as a FlutterActivity.
 */
package lenses.romaopticals.com.roma

import io.flutter.embedding.android.FlutterActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherActivityIsCreatedAndResumed() {
        val app = RuntimeEnvironment.getApplication()
        // Throws, failing the test, if no activity in the manifest handles the launcher intent.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertTrue(launch.component!!.className == MainActivity::class.java.name && activity is FlutterActivity && activity.isResumed)
    }
}
