/*
 * Robolectric tests of chat helpers, each comparing a helper's result with a fixed value: pixel
 * conversion, folder size, status labels and icons, name trimming, URI lists, load states, storing
 * a new text status and choosing a message's encryption. The text-status test signs in through
 * KeyBackupTest's helper and reads the status back through RealmManager.
 */
package app.chat

import android.net.Uri
import app.crypto.EncryptionTypeResolver
import keybackup.KeyBackupTest.Companion.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import xyz.garvira.vxm.R
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.Status
import xyz.garvira.vxm.model.realms.TextStatus
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ChatHelpersTest {

    @Test
    @Config(qualifiers = "hdpi")
    fun pixelsRoundUpAndAFolderCountsOnlyItsOwnFiles() {
        // At hdpi the density is 1.5, so 3dp is 4.5px, which is expected to come out as 5.
        assertEquals(5, DensityHelper.toPx(3f, RuntimeEnvironment.getApplication()))
        val dir = Files.createTempDirectory("size").toFile()
        File(dir, "a").writeBytes(ByteArray(3))
        File(dir, "b").writeBytes(ByteArray(5))
        File(dir, "sub").mkdir()
        File(dir, "sub/c").writeBytes(ByteArray(100))
        // Only a and b count (3 + 5 bytes), plus the length File reports for the sub entry itself;
        // the 100 bytes inside sub are not added.
        assertEquals(8 + File(dir, "sub").length(), FolderSizeCalculator.folderSize(dir.path))
    }

    @Test
    fun aStatusReadsAsItsKindWithItsIcon() {
        assertEquals("Photo", StatusTextMapper.getContentText(Status("s1", "u1", 0L, null, null, null, 1)))
        assertEquals("Status", StatusTextMapper.getContentText(Status("s2", "u1", 0L, null, null, null, 3)))
        assertEquals(R.drawable.ic_videocam, StatusTextMapper.getIconRes(2))
        // Type 3, the type createTextStatus stores, has the generic label and no icon (-1).
        assertEquals(-1, StatusTextMapper.getIconRes(3))
    }

    @Test
    fun namesUrisAndLoadStates() {
        // Only the part from the last dot is cut, and a name without a dot comes back whole.
        assertEquals("a.b", StringUtils.trimSuffix("a.b.jpg", "."))
        assertEquals("abc", StringUtils.trimSuffix("abc", "."))
        assertEquals(listOf("content://media/1"), UriListConverter.toStringList(listOf(Uri.parse("content://media/1"))))
        assertTrue(Resource.loading().getStatus().isLoading())
        assertFalse(Resource.error("failed").getStatus().isLoading())
    }

    @Test
    fun aNewTextStatusIsStoredAsTheSignedInUsers() {
        val me = signIn("+15550005555")
        val text = TextStatus()
        val status = StatusFactory.createTextStatus(text)
        val stored = RealmManager.getInstance().getStatusById(status.statusId)!!
        assertEquals(me, stored.userId)
        assertEquals(3, stored.type)
        assertEquals(status.statusId, text.statusId)
        // A newly stored status marks the user's statuses as not all seen.
        assertFalse(RealmManager.getInstance().getUserStatuses(me)!!.isAreAllSeen)
    }

    @Test
    fun messagesTakeTheConfiguredEncryptionUnlessAesOnly() {
        assertEquals("E2E", EncryptionTypeResolver.resolveEncryptionType(Message()))
        assertEquals("AES", EncryptionTypeResolver.resolveEncryptionType(Message().apply { isAesOnly = true }))
    }
}
