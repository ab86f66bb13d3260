/*
 * Robolectric tests cover the Wi-Fi link, with a ServerSocket on the loopback address playing the
 * purifier. The side menu's first item asks for an IP and connects to port 2222, and single bytes
 * from the server act as control codes. In these tests 1 accepts the link, 0 refuses it, 2 carries
 * a status or device-info frame, 3 confirms a sent record and 10 closes the link. The record
 * form's address search is fed by the shadow geocoder below.
 */
package com.fenvetix.remotecontrol.view

import android.location.Address
import android.location.Geocoder
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.fenvetix.remotecontrol.AppController
import com.fenvetix.remotecontrol.MyApplication
import com.fenvetix.remotecontrol.R
import com.fenvetix.remotecontrol.TestLink.clickDialog
import com.fenvetix.remotecontrol.TestLink.startControl
import com.fenvetix.remotecontrol.TestLink.string
import com.fenvetix.remotecontrol.TestLink.waitFor
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiTest.GeocoderShadow::class])
class WifiTest {

    /** Robolectric's geocoder answers only the listener form; the app calls the plain one. No results: no service. */
    @Implements(Geocoder::class)
    class GeocoderShadow {
        /**
         * Null makes the lookup throw, and an empty list means nothing was found; search sets this
         * before each lookup.
         */
        companion object { var results: List<Address>? = listOf() }

        @Implementation
        fun getFromLocationName(locationName: String, maxResults: Int): List<Address> = results ?: throw java.io.IOException("no service")
    }

    /**
     * Bound to the loopback address and port 2222, the port the app connects to.
     */
    private fun purifier() = ServerSocket(2222, 1, InetAddress.getLoopbackAddress())

    /** Selects an item of the side menu, as a tap on it does. */
    private fun selectMenuItem(activity: ControlActivity, index: Int) {
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        // performIdentifierAction runs the same handler that a tap on the item would.
        menu.performIdentifierAction(menu.getItem(index).itemId, 0)
    }

    private fun connectWifi(activity: ControlActivity) {
        selectMenuItem(activity, 0)
        // The IP field is the first child of the dialog's custom view.
        val field = (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as ViewGroup).getChildAt(0) as EditText
        field.setText("127.0.0.1")
        clickDialog()
    }

    /** The purifier's end of an accepted link, after it answered 1. */
    private fun link(activity: ControlActivity, server: ServerSocket): java.net.Socket {
        connectWifi(activity)
        return server.accept().also {
            // Answering 1 is what turns the app's link on.
            it.getOutputStream().write(1)
            waitFor { AppController.Instance.isConnect }
        }
    }

    @Test
    fun ipDialogConnectsAndRetitlesTheFirstItem() {
        val activity = startControl()
        connectWifi(activity)
        // With no server listening the attempt fails, yet the typed IP is still saved.
        waitFor { ShadowToast.getTextOfLatestToast() == "IP 주소가 잘못되었거나 서버의 포트가 개방되지 않았습니다." }
        assertEquals("127.0.0.1", MyApplication.prefs.ipAddress)

        purifier().use { server ->
            link(activity, server).use { link ->
                assertEquals(string(R.string.menu_first_connect), activity.findViewById<NavigationView>(R.id.nav_view).menu.getItem(0).title.toString())
                // Code 10 closes the link from the purifier's side.
                link.getOutputStream().write(10)
                waitFor { !AppController.Instance.isConnect }
            }
            // a purifier that closes the link without its close code
            link(activity, server).close()
            // Closing without code 10 is reported as a lost connection instead.
            waitFor { ShadowToast.getTextOfLatestToast() == "서버와의 연결이 끊어졌습니다." }
            assertEquals(false, AppController.Instance.isConnect)
        }
    }

    @Test
    fun purifierWithoutAcceptOrWithRepliesOverWifi() {
        val activity = startControl()
        purifier().use { server ->
            connectWifi(activity)
            // Answering 0 and closing gives the no-response toast and no link.
            server.accept().use { it.getOutputStream().write(0) }
            waitFor { ShadowToast.getTextOfLatestToast() == "서버에서 응답이 없습니다." }

            link(activity, server).use { link ->
                // code 2 carries a status or device-info frame to onReceive2; a short one is ignored
                link.getOutputStream().write(byteArrayOf(2, 0x93.toByte(), 1))
                Thread.sleep(150)
                shadowOf(Looper.getMainLooper()).idle()
                // Two bytes of status are not enough, so nothing changes.
                assertEquals(false, activity.findViewById<View>(R.id.bt_mode_auto).isSelected)
                // Nine bytes of status, shorter than the Bluetooth reply, are enough over Wi-Fi.
                link.getOutputStream().write(byteArrayOf(2, 0x93.toByte(), 1, 0, 0, 0, 0, 1, 0, 7))
                waitFor { activity.findViewById<View>(R.id.bt_mode_auto).isSelected }
                assertEquals(true, activity.findViewById<View>(R.id.bt_ds_fan).isSelected)
                // Over Wi-Fi, device info carries three versions of three bytes each, read as
                // 1.0.0, 2.0.0 and 3.0.1, then the MAC. All four are saved to prefs and the info
                // screen opens.
                link.getOutputStream().write(byteArrayOf(2, 0x95.toByte(), 1, 0, 0, 2, 0, 0, 3, 0, 1, 0x22, 0x22, 0xDC.toByte(), 0x3D, 0, 0))
                var next: android.content.Intent? = null
                waitFor { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
                assertEquals(DeviceInfoActivity::class.java.name, next!!.component!!.className)
                assertEquals(listOf("1.0.0", "2.0.0", "3.0.1", "22:22:DC:3D:00:00"), MyApplication.prefs.run { listOf(managerVer, micomVer, mediaVer, macAddress) })
                link.getOutputStream().write(10)
                waitFor { !AppController.Instance.isConnect }
            }
        }
    }

    private fun findForm(activity: ControlActivity): DamdaDataAddActivity {
        selectMenuItem(activity, 1)
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(DamdaDataAddActivity::class.java.name, open.component!!.className)
        return Robolectric.buildActivity(DamdaDataAddActivity::class.java, open).setup().get()
    }

    private fun search(form: DamdaDataAddActivity, vararg found: Address) {
        GeocoderShadow.results = found.toList()
        form.findViewById<EditText>(R.id.et_address_input).setText("서울시청")
        form.findViewById<View>(R.id.bt_location_research).performClick()
    }

    @Test
    fun recordIsSentChecksFirstAndTheCloseFinishesTheForm() {
        val activity = startControl()
        val form = findForm(activity)
        // Each press must give the named toast, so the order of the checks below is the order in
        // which the form validates.
        fun send(toast: String) {
            form.findViewById<View>(R.id.bt_data_send).performClick()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        send("제품과 연결해주세요")
        purifier().use { server ->
            link(activity, server).use { link ->
                send("설치기관 분류를 선택해주세요")
                // Selects without animation, then idles so the spinner's listener runs.
                form.findViewById<Spinner>(R.id.spinner_agency_type).setSelection(1, false)
                shadowOf(Looper.getMainLooper()).idle()
                send("모델명을 선택해주세요")
                form.findViewById<Spinner>(R.id.spinner_model_type).setSelection(1, false)
                shadowOf(Looper.getMainLooper()).idle()
                send("설치기관을 입력해주세요")
                form.findViewById<EditText>(R.id.et_agency).setText("시청")
                send("설치장소을 입력해주세요")
                form.findViewById<EditText>(R.id.et_area).setText("로비")
                send("위도 정보가 없습니다.")
                search(form, Address(Locale.KOREA).apply { latitude = 37.5665351; longitude = 126.9779692; setAddressLine(0, "서울특별시 중구 세종대로 110") })
                assertEquals("서울특별시 중구 세종대로 110", form.findViewById<TextView>(R.id.tv_address).text.toString())
                // Only now does the record go out, with a toast that it is being sent.
                send("담다 데이터 전송")

                val input = DataInputStream(link.getInputStream())
                // The record is written as the int code 3 and then a modified-UTF-8 string, in the
                // DataOutputStream format.
                assertEquals(3, input.readInt())
                // Fields are joined with commas: agency type, agency, area, model, then latitude
                // and longitude shortened to six decimals, for example 126.9779692 to 126.977969.
                assertEquals("중앙행정기관,시청,로비,10000P,37.566535,126.977969", input.readUTF())
                // Answering 3 confirms receipt; 10 then closes the link and finishes the open
                // form.
                link.getOutputStream().write(3)
                waitFor { ShadowToast.getTextOfLatestToast() == "담다 데이터 전송 완료" }
                link.getOutputStream().write(10)
                waitFor { form.isFinishing }
            }
        }
    }

    @Test
    fun addressSearchKeepsShortCoordinatesAndFallsBackToTheDefault() {
        val form = findForm(startControl())
        fun coordinates() = listOf(R.id.tv_latitude_info, R.id.tv_longitude_info).map { form.findViewById<TextView>(it).text.toString() }
        search(form, Address(Locale.KOREA).apply { latitude = 37.5; longitude = 127.0 })
        // Short coordinates are shown as found, not padded to six decimals.
        assertEquals(listOf("37.5", "127.0"), coordinates())
        // An empty result and a failing lookup both toast and reset the fields to the default
        // coordinates.
        for (found in listOf(listOf<Address>(), null)) {
            GeocoderShadow.results = found
            ShadowToast.reset()
            form.findViewById<View>(R.id.bt_location_research).performClick()
            assertEquals("해당 주소로 찾는 위도 경도가 없습니다. 올바른 주소를 입력해주세요.", ShadowToast.getTextOfLatestToast())
            assertEquals(listOf("37.257829", "127.243217"), coordinates())
        }
    }
}
