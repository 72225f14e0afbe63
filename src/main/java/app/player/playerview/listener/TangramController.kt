/*
 * Builds a Tangram engine bound to a RecyclerView inside a bottom-sheet dialog, requests layout
 * data for screenID, and renders the returned cards. The constructor registers templates,
 * services, click and load supports and the click EventHandler, then starts the request. Its
 * result is posted to the main looper as a DataDispatcher, which calls renderData. The activity,
 * RecyclerView, dialog and listener are kept in weak references that EventHandler reads back.
 */
package app.player.playerview.listener

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import ads.callback.Callback
import app.api.command.DemoApi
import app.api.request.ApiCallback
import app.api.request.ApiResult
import app.tangram.loader.BaseCard
import app.tangram.loader.DefaultCard
import app.tangram.loader.EngineHolder
import app.tangram.loader.TangramHost
import app.tangram.loader.TangramImageLoader
import app.tangram.loader.TangramLoadSupport
import app.tangram.loader.ToastClickSupport
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.setPeekHeight
import com.libra.Utils
import com.alibaba.android.vlayout.Range
import com.tmall.wireless.tangram.TangramBuilder
import com.tmall.wireless.tangram.dataparser.concrete.Card
import com.tmall.wireless.vaf.framework.VafContext
import com.tmall.wireless.vaf.virtualview.event.EventManager
import java.lang.ref.WeakReference
import live.coconut.player.playerview.BottomSheetScrollListener
import org.json.JSONException
import org.json.JSONObject

class TangramController(val screenID: String, activity: Activity, recyclerView: RecyclerView, dialog: MaterialDialog, listener: Callback) {

    /**
     * Any of these may be cleared once its target is collected, so readers call get() and must
     * handle null.
     */
    val weakActivity = WeakReference(activity)
    val weakRecyclerView = WeakReference(recyclerView)
    val weakListener = WeakReference(listener)
    val weakDialog = WeakReference(dialog)

    private val builder = TangramBuilder.newInnerBuilder(activity)
    val engine = builder.build()
    /**
     * The cast requires the passed activity to be an AppCompatActivity, otherwise construction
     * throws ClassCastException.
     */
    private val helper = TangramHost(weakActivity.get() as AppCompatActivity, builder, engine)

    init {
        // Templates are registered with no JSON here, and renderData registers them again with the
        // fetched object before parsing cards.
        helper.registerTemplates(null)
        Utils.setUedScreenWidth(720)

        val vafContext = engine.getService(VafContext::class.java)

        vafContext.setImageLoaderAdapter(TangramImageLoader())
        vafContext.registerService(EngineHolder::class.java, EngineHolder(helper))

        engine.addSimpleClickSupport(ToastClickSupport())
        engine.addCardLoadSupport(TangramLoadSupport(helper))
        engine.enableAutoLoadMore(true)
        // registerData cell type
        engine.register(BaseCard::class.java, DefaultCard())

        engine.bindView(weakRecyclerView.get()!!)

        weakRecyclerView.get()?.addOnScrollListener(BottomSheetScrollListener(this))

        val layoutManager = engine.layoutManager
        layoutManager.setFixOffset(0, 0, 0, 0)

        // Click events from virtual views go to EventHandler, which forwards the view's action to
        // the listener.
        vafContext.eventManager.register(EventManager.TYPE_Click, EventHandler(this))

        val apiCommand = helper.screenEngine
        val data = HashMap<String, Any>()
        data["screenId"] = screenID

        // The result is posted to the main looper so that renderData, which updates the adapter
        // and dialog, runs on the UI thread whichever thread delivers it. A result of another type
        // throws ClassCastException in onResult.
        apiCommand.request(data, object : ApiCallback<ApiResult> {
            override fun onResult(result: ApiResult) {
                val response: DemoApi.DemoResponse = result as DemoApi.DemoResponse
                Handler(Looper.getMainLooper()).apply {
                    this.post(DataDispatcher(this@TangramController, response))
                }
            }
        })
    }

    fun renderData(obj: JSONObject?) {
        // A null object leaves the list and the dialog untouched.
        if(obj == null) return

        helper.registerTemplates(obj)

        try {
            // getJSONArray throws JSONException when "data" is missing or not an array, and the
            // catch then skips every insertion.
            val dataJson = obj.getJSONArray("data")

            val cards: MutableList<Card?> = ArrayList<Card?>()
            cards.addAll(engine.parseData(dataJson!!))

            // add the cards one at a time, notifying the inserted range of each
            val finishCards: MutableList<Card?> = ArrayList<Card?>()
            for (card in cards) {
                finishCards.add(card)
                // finishCards is passed each time holding the cards so far, so the adapter's data
                // grows by one card per pass.
                engine.getGroupBasicAdapter().setData(finishCards, true)
                val range: Range<Int> = engine.getGroupBasicAdapter().getCardRange(card)
                // The count is upper minus lower: a range with lower 3 and upper 7 notifies 4
                // items inserted at position 3.
                engine.getGroupBasicAdapter().notifyItemRangeInserted(range.getLower(), range.getUpper() - range.getLower())
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // This runs after rendering and also after a JSONException, but not for a null object.
        weakDialog.get()?.let {
            it.setPeekHeight(5000)
        }
    }
}
