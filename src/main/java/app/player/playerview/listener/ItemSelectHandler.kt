package app.player.playerview.listener

import c.a.a.g_2

class ItemSelectHandler(private val items: List<*>, private val onSelectBlock: (Int) -> Unit) : (g_2, Int, CharSequence) -> Unit {

    override fun invoke(dialog: g_2, index: Int, text: CharSequence) {
        // Only the index is forwarded; dialog and text are ignored.
        onSelectBlock.invoke(index)
    }
}
