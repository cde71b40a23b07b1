/*
 * Renders chat rows through the real MessageAdapter inside a Robolectric activity and checks what
 * each view holder shows. The first test stores a sent and a received location message and reads
 * each row's place text and map camera target. The second binds rows to one message and then
 * rebinds them to the next, as recycling does. It checks that no image, playback progress or
 * selection colour carries over. Both tests sign in first, so sent messages carry the right
 * sender, and feed the adapter from the shared database.
 */
package app.chat.holder

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper.getMainLooper
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.MessageFactory
import app.chat.RealmManager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import keybackup.KeyBackupTest.Companion.signIn
import com.bumptech.glide.Glide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ui.adapters.MessageAdapter
import xyz.garvira.vxm.R
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.Place2
import xyz.garvira.vxm.model.realms.User
import playback.ProgressState
import xyz.garvira.vxm.placespicker.Place
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationRowsTest {

    @Test
    fun sentAndReceivedLocationsShowAsLocationRows() {
        // Each test signs in with its own number and uses its own peer uid, so messages in the
        // shared database do not mix.
        signIn("+15550016016")
        val peer = User().apply { uid = "places-peer"; userName = "Pia" }
        // The builder stores the sent message from the signed-in user; no explicit save is needed.
        MessageFactory.Builder(peer, 18).setPlace(Place("Musee du Louvre", "Rue de Rivoli, 75001 Paris", null, LatLng(48.8606, 2.3376))).build()
        RealmManager.getInstance().saveMessage(Message().apply {
            messageId = "places-received"; chatId = peer.uid; fromId = peer.uid; type = 19
            // One millisecond later than the sent message, so it lists after it.
            timestamp = (System.currentTimeMillis() + 1).toString()
            location = Place2(52.5163, 13.3777, "Pariser Platz, 10117 Berlin", "Brandenburger Tor")
        })

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        // The adapter reads its messages straight from the database for this peer, so it sees both
        // the built and the saved message.
        list.adapter = MessageAdapter(RealmManager.getInstance().getMessages(peer.uid), peer, activity, null, MutableLiveData())
        activity.setContentView(list)
        // Gives layout and binding up to 100 ms of main-looper time before the holders are looked
        // up.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))

        // Positions 1 and 2 hold the two messages; the next assert pins which holder class each
        // gets.
        val sent = list.findViewHolderForAdapterPosition(1)!!
        val received = list.findViewHolderForAdapterPosition(2)!!
        assertTrue(sent is MapLocationViewHolder && received is LocationViewHolder)
        for ((row, name, at) in listOf(Triple(sent, "Musee du Louvre", LatLng(48.8606, 2.3376)),
                Triple(received, "Brandenburger Tor", LatLng(52.5163, 13.3777)))) {
            assertEquals(name, row.itemView.findViewById<TextView>(R.id.place_name).text.toString())
            var map: GoogleMap? = null
            // The map comes through a callback, so the looper is idled before its camera is read.
            row.itemView.findViewById<MapView>(R.id.map_view).getMapAsync { map = it }
            shadowOf(getMainLooper()).idle()
            assertEquals(at, map!!.cameraPosition.target)
        }
        // Only the sent row is checked for the address text.
        assertEquals("Rue de Rivoli, 75001 Paris", sent.itemView.findViewById<TextView>(R.id.place_address).text.toString())
    }

    @Test
    fun aRowBoundToAnotherMessageKeepsNothingOfTheOneBefore() {
        val me = signIn("+15550016017")
        val peer = User().apply { uid = "rows-peer"; userName = "Rae" }
        // A real 8x8 PNG in app storage, so rows pointing at it have an image to load.
        val png = File(RuntimeEnvironment.getApplication().filesDir, "sticker.png")
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Rows 1-6: a sent sticker on disk, one not yet, the same received, two received voice notes.
        for ((i, type) in listOf(33, 33, 34, 34, 12, 12).withIndex()) RealmManager.getInstance().saveMessage(Message().apply {
            // Only type 33 rows are from the signed-in user; all the others are from the peer.
            messageId = "rows-$i"; chatId = peer.uid; fromId = if (type == 33) me else peer.uid; this.type = type
            // Only indices 0 and 2, shown at adapter positions 1 and 3, get the PNG path; the rest
            // get an empty one.
            localPath = if (i % 2 == 0 && i < 4) png.path else ""; timestamp = (1000L + i).toString()
        })
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val selected = MutableLiveData<List<Message>>()
        val playback = MutableLiveData<Map<String, ProgressState>>()
        val adapter = MessageAdapter(RealmManager.getInstance().getMessages(peer.uid), peer, activity, null, selected)
        // playback feeds progress keyed by message id, and selected, passed to the constructor,
        // drives the row highlight.
        adapter.setMediaLiveData(MutableLiveData(), playback)
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); this.adapter = adapter }
        // Tall enough for every row.
        activity.setContentView(list, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 8000))
        shadowOf(getMainLooper()).idle()

        // Each row bound again to the next message, as a recycled row is.
        for ((row, id) in listOf(1 to R.id.img_sent_sticker, 3 to R.id.img_received_sticker)) {
            // The holder currently bound to the row that has the PNG.
            val holder = list.findViewHolderForAdapterPosition(row)!!
            val image = holder.itemView.findViewById<ImageView>(id)
            // Allows up to ten seconds for the image load to set a drawable, so the rebind below
            // has a real drawable to clear.
            val until = System.currentTimeMillis() + 10_000
            while (image.drawable == null && System.currentTimeMillis() < until) shadowOf(getMainLooper()).idle().also { Thread.sleep(5) }
            // The next message has no file, so after rebinding the same ImageView must be empty.
            adapter.bindViewHolder(holder, row + 1)
            assertNull(image.drawable)
        }
        val voice = list.findViewHolderForAdapterPosition(5)!!
        // The message first bound at position 5, kept so that playback and selection can be pushed
        // for it after the holder has moved on.
        val before = adapter.getMessage(5)!!
        adapter.bindViewHolder(voice, 6)
        // Progress and selection for the old message arrive only after the rebind; the holder, now
        // showing position 6, must ignore both.
        playback.value = mapOf(before.messageId to ProgressState("00:07", 40, 100, true))
        selected.value = listOf(before)
        assertEquals(0, voice.itemView.findViewById<SeekBar>(R.id.voice_seekbar).progress)
        assertEquals("", voice.itemView.findViewById<TextView>(R.id.tv_duration).text.toString())
        assertEquals(Color.TRANSPARENT, (voice.itemView.background as ColorDrawable).color)
        // Glide keeps process-wide state, so it is torn down to stop loads carrying into other
        // tests.
        Glide.tearDown()
    }
}
