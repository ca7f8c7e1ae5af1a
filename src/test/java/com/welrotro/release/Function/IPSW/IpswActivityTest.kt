package com.welrotro.release.Function.IPSW

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welrotro.release.R
import com.welrotro.release.StandIns
import com.welrotro.release.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IpswActivityTest {

    private lateinit var page: IpswActivity

    /**
     * The server is ensured before each activity is built, so the first search has something to
     * connect to.
     */
    @Before
    fun open() {
        StandIns.ensure("stubs/ipsw/server.py", 8001)
        page = Robolectric.buildActivity(IpswActivity::class.java).setup().get()
    }

    private fun <T : View> view(id: Int): T = page.findViewById(id)
    private fun status() = view<TextView>(R.id.statusText).text.toString()
    /**
     * Only VISIBLE counts as shown; both INVISIBLE and GONE count as hidden.
     */
    private fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE

    /** Types [keyword] and confirms it with the keyboard's search key. */
    private fun search(keyword: String) {
        // Calling onEditorAction with IME_ACTION_SEARCH reaches the field's editor-action listener
        // as the keyboard's search key would.
        view<EditText>(R.id.searchEditText).setText(keyword)
        view<EditText>(R.id.searchEditText).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /** The list's rows once laid out. */
    private fun rows(id: Int): List<View> {
        // RecyclerView creates child rows only after measure and layout. A 6000 px height leaves
        // room for every row of these small results, so childCount equals the number of items.
        val list = view<RecyclerView>(id)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 6000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Goes through the dispatcher, so the activity's registered back callbacks decide each step.
     */
    private fun back() = page.onBackPressedDispatcher.onBackPressed()

    @Test
    fun searchListFirmwareOpenItsAddressAndStepBack() {
        // On open, the explanation is shown and the search field is hidden until the search icon
        // is tapped.
        assertTrue(shown(R.id.ll_explanation))
        view<View>(R.id.iv_search).performClick()
        assertTrue(shown(R.id.searchEditText) && shown(R.id.iv_sure_search))
        assertFalse(shown(R.id.tv_title) || shown(R.id.ll_explanation))

        // A query with no match sets the status text and leaves the device list empty.
        search("Pixel 8")
        waitFor("no match") { status() == "未找到对应设备，请确认输入名称" }
        assertTrue(rows(R.id.devicesRecyclerView).isEmpty())

        // The confirm icon searches too; spaces and case don't matter.
        view<EditText>(R.id.searchEditText).setText("IPHONE 15")
        view<View>(R.id.iv_sure_search).performClick()
        // The same search, started from the confirm icon, finds two devices.
        waitFor("the devices") { status() == "找到 2 个设备" }
        val devices = rows(R.id.devicesRecyclerView)
        assertEquals(listOf("iPhone 15", "iPhone 15 Pro"), devices.map { it.text(R.id.deviceName) })
        assertEquals("iPhone15,4", devices[0].text(R.id.deviceIdentifier))

        // Tapping a device swaps the device list for the firmware list at once, before its rows
        // load.
        devices[0].performClick()
        assertTrue(shown(R.id.firmwaresRecyclerView))
        assertFalse(shown(R.id.devicesRecyclerView))
        // Waits on the adapter's count, because the firmware rows load asynchronously.
        waitFor("the firmware") { view<RecyclerView>(R.id.firmwaresRecyclerView).adapter?.itemCount == 2 }
        val firmware = rows(R.id.firmwaresRecyclerView)
        val first = firmware[0]
        assertEquals("17.1 (21B74)", first.text(R.id.versionText))
        assertEquals("SIGNED", first.text(R.id.signedText))
        assertEquals("发布日期：2023/10/25", first.text(R.id.releaseDateText))
        assertEquals("上传日期：2023/10/24", first.text(R.id.uploadDateText))
        assertEquals("文件大小：6.56 GB", first.text(R.id.fileSizeText))
        assertEquals("文件名：iPhone15,4_17.1_21B74_Restore.ipsw", first.text(R.id.fileNameText))
        assertEquals("MD5：4832fe1729d07fe2859d5239d5156af9", first.text(R.id.md5Text))
        assertEquals("SHA-1：01a58a1af0ee68e5805246f87c04ce335765322f", first.text(R.id.sha1Text))
        assertEquals("设备标识：iPhone15,4", first.text(R.id.identifierText))
        assertEquals("17.0 (21A329)", firmware[1].text(R.id.versionText))
        // A firmware entry that is not signed hides its SIGNED label with GONE.
        assertEquals(View.GONE, firmware[1].findViewById<View>(R.id.signedText).visibility)

        first.performClick()
        // Tapping a firmware row starts an ACTION_VIEW intent for that file's address on the same
        // server.
        val viewer = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("http://127.0.0.1:8001/firmware/iPhone15,4_17.1_21B74_Restore.ipsw", viewer.dataString)

        // Back: out of search mode, to the devices, to the start, then closed.
        back()
        // The first back only leaves search mode; the firmware list stays on screen.
        assertTrue(shown(R.id.tv_title))
        assertFalse(shown(R.id.searchEditText) || shown(R.id.ll_explanation))
        assertTrue(shown(R.id.firmwaresRecyclerView))
        back()
        assertTrue(shown(R.id.devicesRecyclerView))
        assertEquals("找到 2 个设备", status())
        // The third back clears the device list and restores the prompt status.
        back()
        assertTrue(shown(R.id.ll_explanation))
        assertTrue(rows(R.id.devicesRecyclerView).isEmpty())
        assertEquals("请输入设备名称进行搜索", status())
        assertFalse(page.isFinishing)
        // Only the fourth back, from the start screen, finishes the activity.
        back()
        assertTrue(page.isFinishing)
    }

    @Test
    fun emptyKeywordMissingChecksumsAndDeviceWithoutFirmware() {
        view<View>(R.id.iv_search).performClick()
        // A whitespace-only keyword is rejected at once, so no wait is needed.
        search("   ")
        assertEquals("请输入设备名称", status())

        search("ipad AIR")
        waitFor("the iPad") { status() == "找到 1 个设备" }
        rows(R.id.devicesRecyclerView).single().performClick()
        waitFor("its firmware") { view<RecyclerView>(R.id.firmwaresRecyclerView).adapter?.itemCount == 1 }
        val row = rows(R.id.firmwaresRecyclerView).single()
        // Missing checksums are shown as N/A.
        assertEquals("MD5：N/A", row.text(R.id.md5Text))
        assertEquals("SHA-1：N/A", row.text(R.id.sha1Text))
        assertEquals("文件大小：5.43 GB", row.text(R.id.fileSizeText))
        assertEquals(View.GONE, row.findViewById<View>(R.id.signedText).visibility)

        // The first back leaves search mode and the second returns from the firmware list to the
        // devices, so the search icon must be tapped again before typing.
        back()
        back()
        view<View>(R.id.iv_search).performClick()
        search("iphone14")
        waitFor("the iPhone 14") { status() == "找到 1 个设备" }
        rows(R.id.devicesRecyclerView).single().performClick()
        waitFor("no firmware") { status() == "暂无固件" }
        assertTrue(rows(R.id.firmwaresRecyclerView).isEmpty())
        // A device with no firmware shows its own status and an empty list, and starts no
        // activity.
        assertNull(shadowOf(page).nextStartedActivity)
    }
}
