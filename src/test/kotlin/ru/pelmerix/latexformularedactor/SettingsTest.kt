/*
 * Robolectric tests of the settings screen's donation buttons and promo-code dialog. Purchases go
 * through the billing stub, whose answer a test picks with BillingClient.testAnswer before
 * clicking. Promo codes go to a local PromoServer built with the one good code, and its url
 * reaches the app through the promo.url system property. Each test gets its own server, stopped
 * after it.
 */
package ru.pelmerix.latexformularedactor

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.android.billingclient.api.BillingClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import promoserver.PromoServer
import ru.pelmerix.latexformularedactor.activities.SettingsActivity

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = PromoServer(0, listOf("PELMERIX2020"))

    @Before
    fun setUp() {
        prepareHost()
        // Set after prepareHost and before any screen starts, so the settings screen sees this
        // test's server.
        System.setProperty("promo.url", server.url())
    }

    @After
    fun tearDown() = server.stop()

    /** Opens the settings as the main screen's settings button does. */
    private fun openSettings(): SettingsActivity {
        val main = startApp().get()
        main.findViewById<View>(R.id.settings).performClick()
        val intent = shadowOf(main).nextStartedActivity
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        return settings
    }

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    private fun sendPromo(settings: SettingsActivity, code: String): String {
        // Counted before the click so the wait ends on the toast this submission causes, not an
        // older one; the reply arrives off the main thread, hence waitFor.
        val toasts = ShadowToast.shownToastCount()
        settings.findViewById<Button>(R.id.button_promo).performClick()
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.text_promo).setText(code)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.shownToastCount() > toasts }
        return toast()!!
    }

    @Test
    fun rotationKeepsOneSettingsScreen() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        controller.recreate()
        // Started without an intent; after recreate, one fragment means the settings fragment was
        // restored, not added again.
        assertEquals(1, controller.get().supportFragmentManager.fragments.size)
    }

    @Test
    fun donateIsUnpaidByDefaultAndAPurchaseRemovesAds() {
        val settings = openSettings()
        val buy1 = settings.findViewById<Button>(R.id.buy_1)
        assertTrue(buy1.isEnabled)

        // The stub answers USER_CANCELED by default, so buy_1 must leave no-ads unset.
        buy1.performClick()
        assertFalse(QueryPreference.getNoAds(context))

        BillingClient.testAnswer = BillingClient.BillingResponseCode.OK
        settings.findViewById<Button>(R.id.buy_5).performClick()
        // With OK the stub returns a purchase, so the screen stores no-ads at once and thanks the
        // user.
        assertTrue(QueryPreference.getNoAds(context))
        assertEquals(context.getString(R.string.thanks_for_the_support), toast())
    }

    @Test
    fun donateAlreadyOwnedRemovesAds() {
        BillingClient.testAnswer = BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED

        openSettings().findViewById<Button>(R.id.buy_2).performClick()

        // ITEM_ALREADY_OWNED also counts as paid, but it gets the ads_removed toast instead of
        // thanks.
        assertTrue(QueryPreference.getNoAds(context))
        assertEquals(context.getString(R.string.ads_removed), toast())
    }

    @Test
    fun unknownPromoCodeIsRefused() {
        assertEquals(context.getString(R.string.error_http), sendPromo(openSettings(), "NOPE"))
        // A code the server does not know shows error_http and stores nothing.
        assertFalse(QueryPreference.getNoAds(context))
    }

    @Test
    fun goodPromoCodeRemovesAdsOnceAndIsThenUsed() {
        val settings = openSettings()

        assertEquals(context.getString(R.string.ads_removed), sendPromo(settings, "PELMERIX2020"))
        assertTrue(QueryPreference.getNoAds(context))

        // Sending an accepted code a second time gives error_state instead of ads_removed.
        assertEquals(context.getString(R.string.error_state), sendPromo(settings, "PELMERIX2020"))
    }
}
