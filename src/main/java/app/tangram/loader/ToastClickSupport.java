/*
 * Click support in optimized mode that keeps the base default click handling and then shows a
 * short toast naming the clicked cell's type.
 */
package app.tangram.loader;

import android.view.View;
import android.widget.Toast;

import com.tmall.wireless.tangram.structure.BaseCell;
import com.tmall.wireless.tangram.support.SimpleClickSupport;

public class ToastClickSupport extends SimpleClickSupport {
    public ToastClickSupport() {
        super();
        setOptimizedMode(true);
    }

    @Override
    public void defaultClick(View targetView, BaseCell cell, int eventType) {
        super.defaultClick(targetView, cell, eventType);
        Toast.makeText(targetView.getContext(), "defaultClick type:" + cell.type, Toast.LENGTH_SHORT).show();
    }

}
