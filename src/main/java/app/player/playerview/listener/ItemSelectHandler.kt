/*
 * Selection callback for a MaterialDialog list that forwards only the chosen index to the given
 * block.
 */
package app.player.playerview.listener

import com.afollestad.materialdialogs.MaterialDialog

class ItemSelectHandler(private val items: List<*>, private val onSelectBlock: (Int) -> Unit) : (MaterialDialog, Int, CharSequence) -> Unit {

    override fun invoke(dialog: MaterialDialog, index: Int, text: CharSequence) {
        onSelectBlock.invoke(index)
    }
}
