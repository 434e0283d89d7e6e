package com.elvelix.rasad

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoldPricesActivityTest {
    private val tala get() = Drive.stubs.tala
    private val controller = Robolectric.buildActivity(GoldPricesActivity::class.java)
    private val screen: Activity get() = controller.get()
    private val auto get() = Drive.find<CheckBox>(screen).single()
    private val price get() = Drive.texts(screen)[Drive.texts(screen).indexOf("طلای ۱۸ عیار · gold18") + 1]
    private fun requests() = Int.MAX_VALUE - tala.quota.get()
    private fun state(text: String) = Drive.until { text in Drive.texts(screen) }
    private fun save(key: String) { Drive.find<EditText>(screen).single().setText(key); Drive.tap(screen, "ذخیره کلید و دریافت قیمت") }
    private fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    private val ok = "پاسخ معتبر از منبع دریافت شد؛ زمان نرخ را بررسی کنید."

    @Before
    fun open() { tala.quota.set(Int.MAX_VALUE); tala.serverErrors.set(0); controller.setup() }

    @Test
    fun savedKeyIsEncryptedAndFetchesThePriceInTomanWithTehranTimeAndTickingAge() {
        save(tala.key)
        state(ok)
        assertTrue(price, Regex("[0-9]{1,3}(,[0-9]{3})+ تومان").matches(price))
        val stamp = Drive.text(screen, "زمان نرخ منبع: ")!!
        val shown = LocalDateTime.parse(stamp.substringAfter(": ").substringBefore('\n'), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
            .atZone(ZoneId.of("Asia/Tehran")).toInstant().toEpochMilli()
        assertTrue(shown % 60_000 == 0L && System.currentTimeMillis() - shown in 0..125_000)
        val age = Drive.text(screen, "از زمان نرخ منبع")!!
        Thread.sleep(1_100); later(1)
        assertNotEquals(age, Drive.text(screen, "از زمان نرخ منبع"))
        assertEquals(tala.key, TalaGoldVault.read(screen))
        val stored = screen.getSharedPreferences("rasad_tala_key", 0).all.values.joinToString()
        assertFalse(stored.isEmpty() || stored.contains(tala.key))
        assertTrue("کلید رمزگذاری‌شده ذخیره شده است. برای تعویض، کلید جدید را وارد کنید." in Drive.texts(screen))
    }

    @Test
    fun refreshAgainAndAutomaticEveryThirtySecondsWhileShown() {
        save(tala.key); state(ok)
        Drive.tap(screen, "دریافت دوباره قیمت")
        Drive.until { requests() == 2 }; state(ok)
        auto.isChecked = true
        Drive.until { requests() == 3 }; state(ok)
        later(29); Thread.sleep(200); Drive.idle()
        assertEquals(3, requests())
        later(1); Drive.until { requests() == 4 }; state(ok)
        controller.pause()
        later(61); Thread.sleep(200)
        assertEquals(4, requests())
    }

    @Test
    fun refusedKeyStopsAutomaticAndServerErrorKeepsIt() {
        save(tala.key); state(ok)
        auto.isChecked = true; Drive.until { requests() == 2 }; state(ok)
        tala.serverErrors.set(1)
        later(30); state("خطای موقت سرویس TALA (503)؛ دریافت خودکار ادامه دارد.")
        assertTrue(auto.isChecked)
        later(30); Drive.until { requests() == 4 }; state(ok)
        tala.quota.set(0)
        later(30); state("سهمیه یا اشتراک TALA تمام شده است (429)؛ دریافت خودکار متوقف شد.")
        assertFalse(auto.isChecked)
        tala.quota.set(Int.MAX_VALUE)
        auto.isChecked = true; state(ok)
        save("wrong-key")
        state("TALA کلید را نپذیرفت (401)؛ کلید را بررسی و دوباره ذخیره کنید. دریافت خودکار متوقف شد.")
        assertFalse(auto.isChecked)
    }

    @Test
    fun emptyOrMalformedKeyIsRefusedAndTheSavedKeyCanBeDeleted() {
        save("  ")
        state("ابتدا کلید اختصاصی TALA را وارد کنید.")
        save("abc def")
        state("قالب کلید معتبر نیست؛ فاصله یا نویسه غیرمجاز دارد.")
        assertFalse(TalaGoldVault.hasKey(screen))
        assertEquals(0, requests())
        save(tala.key); state(ok)
        Drive.tap(screen, "حذف کلید ذخیره‌شده")
        assertFalse(TalaGoldVault.hasKey(screen))
        assertEquals("", TalaGoldVault.read(screen))
        assertTrue(Drive.texts(screen).containsAll(listOf("کلیدی ذخیره نشده است.", "کلید حذف شد؛ دریافت قیمت متوقف است.")))
        Drive.tap(screen, "دریافت دوباره قیمت")
        state("برای این منبع، کلید API اختصاصی TALA لازم است.")
    }

    @Test
    fun dataSourcesOpenGoldConnectOrBrowse() {
        val sources = Robolectric.buildActivity(DataSourcesActivity::class.java).setup().get()
        val picker = Drive.find<Spinner>(sources).single()
        fun choose(index: Int, button: String): Intent {
            picker.setSelection(index); Drive.idle()
            val label = picker.adapter.getItem(index).toString()
            assertEquals(2, Drive.texts(sources).count { it == label })
            Drive.tap(sources, button)
            return shadowOf(sources).nextStartedActivity
        }
        assertEquals(GoldPricesActivity::class.java.name, choose(3, "بازکردن قیمت طلای ۱۸ عیار").component?.className)
        val web = choose(4, "بازکردن تریدینگ‌ویو")
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://www.tradingview.com"), web.action to web.data)
        assertFalse(sources.isFinishing)
        for ((index, button, id) in listOf(Triple(2, "تنظیم اتصال موتور", "mt5"), Triple(6, "اتصال به بایننس", "binance"), Triple(0, "اتصال به نوبیتکس", "nobitex"))) {
            val back = choose(index, button)
            assertEquals(MainActivity::class.java.name to id, back.component?.className to back.getStringExtra("configure_source"))
        }
        assertTrue(sources.isFinishing)
    }
}
