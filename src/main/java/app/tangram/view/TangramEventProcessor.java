/*
 * Event processor that forwards a virtual view's action string to the activity's Tangram manager
 * and reports whether it handled the event.
 */
package app.tangram.view;

import com.tmall.wireless.vaf.virtualview.event.EventData;
import com.tmall.wireless.vaf.virtualview.event.IEventProcessor;

import live.coconut.react567.TangramActivity;

public class TangramEventProcessor implements IEventProcessor {
    public final TangramActivity activity;

    public TangramEventProcessor(TangramActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean process(EventData eventData) {
        // Null event data, a null view, or a null or empty action all fall through to false,
        // leaving the event unhandled; any other action is dispatched and consumed.
        if (eventData != null && eventData.mVB != null) {
            if (eventData.mVB.getAction() != null) {
                if (!eventData.mVB.getAction().equals("")) {
                    this.activity.tangramManager.dispatchAction(eventData.mVB.getAction());
                    return true;
                }
            }
        }
        return false;
    }
}
