package app.chat.holder

import android.os.Looper.getMainLooper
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ui.adapters.MessageAdapter
import xyz.garvira.vxm.R
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.Place2
import xyz.garvira.vxm.model.realms.User
import xyz.garvira.vxm.placespicker.Place
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationRowsTest {

    @Test
    fun sentAndReceivedLocationsShowAsLocationRows() {
        signIn("+15550016016")
        val peer = User().apply { uid = "places-peer"; userName = "Pia" }
        MessageFactory.Builder(peer, 18).setPlace(Place("Musee du Louvre", "Rue de Rivoli, 75001 Paris", null, LatLng(48.8606, 2.3376))).build()
        RealmManager.getInstance().saveMessage(Message().apply {
            messageId = "places-received"; chatId = peer.uid; fromId = peer.uid; type = 19
            timestamp = (System.currentTimeMillis() + 1).toString()
            location = Place2(52.5163, 13.3777, "Pariser Platz, 10117 Berlin", "Brandenburger Tor")
        })

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        list.adapter = MessageAdapter(RealmManager.getInstance().getMessages(peer.uid), peer, activity, null, MutableLiveData())
        activity.setContentView(list)
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))

        val sent = list.findViewHolderForAdapterPosition(1)!!
        val received = list.findViewHolderForAdapterPosition(2)!!
        assertTrue(sent is MapLocationViewHolder && received is LocationViewHolder)
        for ((row, name, at) in listOf(Triple(sent, "Musee du Louvre", LatLng(48.8606, 2.3376)),
                Triple(received, "Brandenburger Tor", LatLng(52.5163, 13.3777)))) {
            assertEquals(name, row.itemView.findViewById<TextView>(R.id.place_name).text.toString())
            var map: GoogleMap? = null
            row.itemView.findViewById<MapView>(R.id.map_view).getMapAsync { map = it }
            shadowOf(getMainLooper()).idle()
            assertEquals(at, map!!.cameraPosition.target)
        }
        assertEquals("Rue de Rivoli, 75001 Paris", sent.itemView.findViewById<TextView>(R.id.place_address).text.toString())
    }
}
