/*
 * Checks that UserObservers.observeUsers resolves uids from the local database when stored and
 * from the Firebase users node otherwise. It skips the signed-in uid and uids found in neither
 * place. A user fetched from the server is also saved locally, as the last assert shows.
 */
package app.observers

import android.os.Looper
import app.chat.FirebaseRefs
import app.chat.RealmManager
import com.google.firebase.database.FirebaseDatabase
import keybackup.KeyBackupTest.Companion.signIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.garvira.vxm.model.realms.User

@RunWith(RobolectricTestRunner::class)
class UserObserversTest {

    @Test
    fun usersComeFromTheDeviceOrTheDatabaseAndNeverIncludeTheSignedInUser() {
        FirebaseDatabase.resetForTests()
        val me = signIn("+15550002222")
        // Rita exists only on the server and Lou only on the device.
        FirebaseRefs.usersRef.child("rita").setValue(mapOf("userName" to "Rita", "phone" to "+15550003333"))
        RealmManager.getInstance().saveUser(User().apply { uid = "lou"; userName = "Lou" })

        val found = mutableListOf<User>()
        // Mixes the signed-in uid, a local user, a server user and an unknown uid.
        UserObservers.observeUsers(listOf(me, "lou", "rita", "nobody")).subscribe { found.addAll(it as List<User>) }
        // Idles the main looper so the server read and the emission finish before the asserts.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(setOf("lou", "rita"), found.map { it.uid }.toSet())
        assertEquals("Rita", RealmManager.getInstance().getUser("rita")!!.userName)
    }
}
