/*
 * Robolectric tests that drive the GBGooglePlaySubscriptionManager singleton through the billing
 * library against PlayStoreStandIn. That binder answers the library's service calls and its
 * purchase screen. Each test connects first, then may load offers, launch a flow or give the store
 * owned subscriptions, and waits for listener callbacks. Because those callbacks come from library
 * threads and the main looper, waitFor polls while idling the looper. The heard list records every
 * callback in order, so each assertion checks both how many results arrived and what they
 * contained.
 */
package com.obvizo.v2.googleplaybilling.core

import android.app.Activity
import android.os.Looper
import com.obvizo.v2.classicV3.core.subscriptions.interfaces.OnSubscriptionPurchaseResultListener
import com.obvizo.v2.classicV3.core.subscriptions.models.GBPurchase
import com.obvizo.v2.classicV3.core.subscriptions.models.GBSkuDetails
import com.obvizo.v2.classicV3.core.subscriptions.models.PurchaseState
import com.obvizo.v2.core.data.models.GBAppInfoProduct
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PlayStoreStandIn

@RunWith(RobolectricTestRunner::class)
class GBGooglePlaySubscriptionManagerTest {

    /**
     * This is a Kotlin object, so its client and offers outlive a single test; clearSingleton
     * resets it before each test.
     */
    private val manager = GBGooglePlaySubscriptionManager
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance for each test, so owned subscriptions and
     * completeNextPurchase never carry over between tests.
     */
    private val playStore = PlayStoreStandIn(app)
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** What the listener heard: a list of purchases for each success, null for each failure. */
    private val heard = ArrayList<List<GBPurchase>?>()
    private val listener = object : OnSubscriptionPurchaseResultListener {
        override fun onSubscriptionPurchaseSuccess(purchases: ArrayList<GBPurchase>) {
            heard.add(purchases)
        }

        override fun onSubscriptionPurchaseFailure() {
            heard.add(null)
        }
    }

    @Before
    fun clearSingleton() {
        manager.reset()
        // Idling lets anything that reset posts to the main looper, such as the emptied offer
        // list, land before the test starts.
        idle()
    }

    /** Idles the main looper until [done], as results also come from the library's threads. */
    private fun waitFor(done: () -> Boolean) {
        // Polls for up to ten seconds: each round idles the looper, checks done, and then sleeps 5
        // ms so library threads can progress.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            Thread.sleep(5)
        }
        fail("timed out")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Connects to the stand-in and returns what the listener heard on setup. */
    private fun connect(): List<List<GBPurchase>?> {
        playStore.install()
        manager.initBillingClient(app, listener)
        waitFor { heard.isNotEmpty() }
        // Returns a copy and then clears heard, so later assertions see only what follows setup;
        // for a new user the copy holds one empty list.
        return ArrayList(heard).also { heard.clear() }
    }

    private fun loadOffers() {
        playStore.addOffer("monthly", "$1.99", "Monthly", "One month", "USD", "P1M", "P3D")
        playStore.addOffer("yearly", "$9.99", "Yearly", "One year", "USD", "P1Y", "P1W")
        // A null and an empty store id sit between the two real ones;
        // querySkuDetailsLoadsEachOfferWithAStoreId expects only monthly and yearly, in that
        // order.
        val products = arrayListOf(
            GBAppInfoProduct("monthly"), GBAppInfoProduct(null), GBAppInfoProduct(""), GBAppInfoProduct("yearly")
        )
        runBlocking { manager.querySkuDetails(products) }
        waitFor { manager.mGbSubscriptionsLive.value?.isNotEmpty() == true }
    }

    /**
     * Matches what PlayStoreStandIn.own writes, where n is the 1-based order of ownership:
     * own("monthly") then own("yearly", 4) give GPA.1 and GPA.2, token-yearly-2.
     */
    private fun purchase(sku: String, n: Int, state: PurchaseState) =
        GBPurchase(app.packageName, sku, "token-$sku-$n", "GPA.$n", false, state)

    @Test
    fun initBillingClientReportsNoSubscriptionsForANewUser() {
        assertEquals(listOf(emptyList<GBPurchase>()), connect())
    }

    @Test
    fun initBillingClientWithoutPlayStoreQueriesNothing() {
        // Without install there is no service to bind; the sleep and idle give any stray callback
        // time to arrive.
        manager.initBillingClient(app, listener)
        manager.queryPurchases()
        Thread.sleep(200)
        idle()
        assertTrue(heard.isEmpty())
    }

    @Test
    fun lostConnectionIsStartedAgain() {
        connect()
        // Drops the single bound connection; the manager is expected to reconnect and report the
        // still-empty purchase list once.
        shadowOf(app).boundServiceConnections.single().onServiceDisconnected(null)
        waitFor { heard.isNotEmpty() }
        assertEquals(listOf(emptyList<GBPurchase>()), heard)
    }

    @Test
    fun querySkuDetailsLoadsEachOfferWithAStoreId() {
        connect()
        loadOffers()
        assertEquals(
            listOf(
                GBSkuDetails("monthly", "$1.99", "Monthly", "One month", "USD", "P1M", "P3D"),
                GBSkuDetails("yearly", "$9.99", "Yearly", "One year", "USD", "P1Y", "P1W")
            ),
            manager.mGbSubscriptionsLive.value
        )
    }

    @Test
    fun completedPurchaseIsReported() {
        connect()
        loadOffers()
        // Without this flag the screen answers cancelled; with it, the bought sku becomes the
        // store's first purchase, hence n = 1.
        playStore.completeNextPurchase = true
        manager.launchSubscriptionFlow(activity, "monthly")
        playStore.answerPurchaseScreen(activity)
        waitFor { heard.isNotEmpty() }
        assertEquals(listOf(listOf(purchase("monthly", 1, PurchaseState.PURCHASED))), heard)
    }

    @Test
    fun cancelledPurchaseIsAFailure() {
        connect()
        loadOffers()
        manager.launchSubscriptionFlow(activity, "monthly")
        playStore.answerPurchaseScreen(activity)
        waitFor { heard.isNotEmpty() }
        assertEquals(listOf(null), heard)
    }

    @Test
    fun queryPurchasesMapsPendingOnes() {
        connect()
        playStore.own("monthly")
        // A stored purchaseState of 4 is expected to map to PENDING, while the default 0 maps to
        // PURCHASED.
        playStore.own("yearly", 4)
        manager.queryPurchases()
        waitFor { heard.isNotEmpty() }
        assertEquals(
            listOf(listOf(
                purchase("monthly", 1, PurchaseState.PURCHASED),
                purchase("yearly", 2, PurchaseState.PENDING)
            )),
            heard
        )
    }

    @Test
    fun resetEmptiesOffersSoNoFlowLaunches() {
        connect()
        loadOffers()
        // After reset and an idle, the offers are empty, so even a previously loaded id opens no
        // screen.
        manager.reset()
        idle()
        assertEquals(emptyList<GBSkuDetails>(), manager.mGbSubscriptionsLive.value)
        manager.launchSubscriptionFlow(activity, "monthly")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun launchForAnIdNotLoadedStartsNoFlow() {
        connect()
        loadOffers()
        // weekly was never offered, so no purchase screen opens.
        manager.launchSubscriptionFlow(activity, "weekly")
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
