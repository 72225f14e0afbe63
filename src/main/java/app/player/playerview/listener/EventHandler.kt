/*
 * Click processor for virtual views: a clicked view with a non-empty action dismisses the
 * controller's dialog and sends the action to its listener.
 */
package app.player.playerview.listener

import com.tmall.wireless.vaf.virtualview.core.ViewBase
import com.tmall.wireless.vaf.virtualview.event.EventData
import com.tmall.wireless.vaf.virtualview.event.IEventProcessor

class EventHandler(private val tangramController: TangramController) : IEventProcessor {

    override fun process(data: EventData?): Boolean {
        val vb: ViewBase = data!!.mVB

        // A null or empty action returns false without touching the dialog.
        if(vb.getAction() != null && vb.getAction() != "") {
            val action = vb.getAction()
            tangramController.weakDialog.get()?.dismiss()
            tangramController.weakListener.get()?.onMessage(action!!)
            return true
        }

        return false
    }

}
