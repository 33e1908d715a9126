/*
 * A plain stand-in for the Play Store's billing service, for tests under Robolectric only; it is
 * not Google Play. It answers the billing library's IInAppBillingService calls from the offers a
 * test gives it and the subscriptions it owns, and plays Play's purchase screen for the library's
 * ProxyBillingActivity. Unpaid by default: it owns nothing, and its purchase screen answers
 * "cancelled" unless a test's own call sets completeNextPurchase.
 */
package stubs

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import com.android.billingclient.api.ProxyBillingActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PlayStoreStandIn(private val app: Application) : Binder() {

    private val offers = LinkedHashMap<String, JSONObject>()
    private val owned = ArrayList<JSONObject>()
    private var buying: String? = null
    var completeNextPurchase = false

    /** Registers this binder as the service that the billing library binds. */
    fun install() {
        val component = ComponentName(PACKAGE, "$PACKAGE.billing.InAppBillingService")
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(component)
            addIntentFilterForService(component, IntentFilter("$PACKAGE.billing.InAppBillingService.BIND"))
        }
        shadowOf(app).setComponentNameAndServiceForBindService(component, this)
    }

    fun addOffer(sku: String, price: String, title: String, description: String,
                 currency: String, period: String, freeTrial: String) {
        offers[sku] = JSONObject().put("productId", sku).put("type", SUBS).put("price", price)
            .put("price_currency_code", currency).put("title", title).put("description", description)
            .put("subscriptionPeriod", period).put("freeTrialPeriod", freeTrial)
    }

    /** Makes the stand-in own a subscription; purchaseState 0 is bought, 4 pending. */
    fun own(sku: String, purchaseState: Int = 0): JSONObject {
        val n = owned.size + 1
        return JSONObject().put("orderId", "GPA.$n").put("packageName", app.packageName)
            .put("productId", sku).put("purchaseToken", "token-$sku-$n")
            .put("purchaseState", purchaseState).put("acknowledged", false).also { owned.add(it) }
    }

    /**
     * Plays the purchase screen that the library opened from [from]: starts its
     * ProxyBillingActivity and answers the request that activity makes.
     */
    fun answerPurchaseScreen(from: Activity) {
        val proxy = Robolectric.buildActivity(
            ProxyBillingActivity::class.java, shadowOf(from).nextStartedActivity
        ).setup().get()
        val request = shadowOf(proxy).lastIntentSenderRequest
        val answer = Intent()
        val resultCode = if (completeNextPurchase) {
            answer.putExtra(RESPONSE_CODE, 0).putExtra("INAPP_DATA_SIGNATURE", "")
                .putExtra("INAPP_PURCHASE_DATA", own(buying!!).toString())
            Activity.RESULT_OK
        } else {
            answer.putExtra(RESPONSE_CODE, 1)
            Activity.RESULT_CANCELED
        }
        shadowOf(proxy).callOnActivityResult(request.requestCode, resultCode, answer)
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code !in listOf(1, 2, 901, 4, 11, 3, 8)) return super.onTransact(code, data, reply, flags)
        data.enforceInterface("$PACKAGE.billing.IInAppBillingService")
        data.readInt()
        data.readString()
        val answer = Bundle()
        answer.putInt(RESPONSE_CODE, 0)
        when (code) {
            1 -> {
                reply!!.writeNoException()
                reply.writeInt(0)
                return true
            }
            2, 901 -> {
                data.readString()
                val query = Bundle.CREATOR.createFromParcel(data.apply { readInt() })
                answer.putStringArrayList("DETAILS_LIST", ArrayList(
                    query.getStringArrayList("ITEM_ID_LIST")!!.mapNotNull { offers[it]?.toString() }
                ))
            }
            4, 11 -> {
                val mine = if (data.readString() == SUBS) owned else emptyList()
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList(mine.map { it.getString("productId") }))
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList(mine.map { it.toString() }))
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList(mine.map { "" }))
            }
            else -> {
                buying = data.readString()
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(
                    app, 0, Intent("$PACKAGE.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE
                ))
            }
        }
        reply!!.writeNoException()
        reply.writeInt(1)
        answer.writeToParcel(reply, 0)
        return true
    }

    private companion object {
        const val PACKAGE = "com.android.vending"
        const val SUBS = "subs"
        const val RESPONSE_CODE = "RESPONSE_CODE"
    }
}
