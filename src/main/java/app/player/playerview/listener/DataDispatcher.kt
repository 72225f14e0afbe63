/*
 * Runnable, posted to the main thread, that passes a response's JSON to renderData.
 */
package app.player.playerview.listener

import app.api.command.DemoApi

class DataDispatcher(private val tangram: TangramController, private val response:DemoApi.DemoResponse) : Runnable {

    override fun run() {
        tangram.renderData(response.json)
    }

}
