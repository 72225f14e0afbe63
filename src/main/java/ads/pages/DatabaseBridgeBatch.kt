/*
 * Gives JavaScript the same add, update, delete and query calls as DatabaseBridge, but each call
 * names a database by dbId through DatabaseManager. Queries create an empty JSONArray and pass it
 * to a task run inside that database's inBatch. The callback is then posted with that same array,
 * so it sees whatever the task left in it. GET_ALL_DB_NAMES scans Couchbase Lite's default
 * directory on the main looper, then posts the names to Application.instance.workerHandler.
 * Results follow DatabaseBridge: an empty string after adds, Unit after an update, 0 after a
 * delete, a JSONArray after queries and name listing, and null on missing or unparseable input.
 */
package ads.pages

import android.os.Handler
import android.os.Looper
import app.api.request.JsonDictionaryParser
import ads.pages.model.DatabaseManager
import ads.pages.model.DeleteByIdTask
import ads.pages.model.QueryByDocIdTask
import ads.pages.model.QueryByTypeTask
import ads.pages.model.UpdateDataTask
import com.couchbase.lite.DatabaseConfiguration
import live.coconut.Application
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.liquidplayer.javascript.JSArray
import org.liquidplayer.javascript.JSContext
import org.liquidplayer.javascript.JSFunction
import org.liquidplayer.javascript.JSObject
import org.liquidplayer.javascript.JSValue

/**
 * Passes the label DATABASE2 to BridgeObject; every document method takes dbId first.
 */
open class DatabaseBridgeBatch(context: JSContext) : BridgeObject(context, DatabaseBridgeBatch::class.java, "DATABASE2") {

    /**
     * docId is non-null here, so only type and data are checked; a null in either gives a callback
     * with a null receiver and null result.
     */
    open fun ADD_DOC(dbId: String, docId: String, type: String?, data: Any?, callback: JSFunction?) {
        if (type != null && data != null) {
            val jsonString: String? = if (data is JSObject) {
                data.toJSON()
            } else data.toString()

            if (jsonString != null) {
                // A null parse result skips the save and calls back with this bridge and null.
                val searchObject = JsonDictionaryParser.parseJson(jsonString)
                if (searchObject != null) {

                    val document: MutableMap<String, Any> = HashMap()
                    document["docId"] = docId
                    document["type"] = type
                    document["data"] = searchObject
                    val documents: MutableList<Map<String, Any>> = ArrayList()
                    documents.add(document)

                    // ADD_DOC("main", "a1", "note", {x: 1}, cb) saves {docId: "a1", type: "note",
                    // data: parsed {x: 1}} into the database named "main", then calls cb with an
                    // empty string.
                    DatabaseManager.getInstance(Application.instance).saveDocuments(dbId, documents)

                    // Posted after saveDocuments returns, so the callback never runs before the
                    // save call completes.
                    Application.instance.workerHandler.post(AddDocCallback("", this, docId, type, dbId, callback))

                    return
                }
            }

            callback?.call(this, null)
            return
        }

        callback?.call(null, null)
    }

    /**
     * Saves the usable entries in one saveDocuments call on dbId; entries whose data is not a JSON
     * object are dropped, and a missing docId or type becomes an empty string through optString. A
     * non-JSArray docs value still saves an empty list and calls back.
     */
    fun ADD_DOCS(dbId: String, docs: Any, callback: JSFunction?) {
        val jsonDocs: MutableList<JSONObject> = ArrayList()
        if (docs is JSArray) {
            for (v in docs) {
                if (v is JSValue) {
                    // Throws JSONException if an element is not a JSON object, ending the call
                    // before saving.
                    jsonDocs.add(JSONObject(v.toJSON()))
                }
            }
        }

        val finalDocs: MutableList<Map<String, Any>> = ArrayList()
        for (jsonObject in jsonDocs) {
            val docId = jsonObject.optString("docId")
            val type = jsonObject.optString("type")
            val data: JSONObject? = jsonObject.optJSONObject("data")
            val jsonData =
                data?.toString()

            if (jsonData != null) {
                val document = JsonDictionaryParser.parseJson(jsonData)

                if (document != null) {
                    val finalData: MutableMap<String, Any> = HashMap()
                    finalData["docId"] = docId
                    finalData["type"] = type
                    finalData["data"] = document
                    finalDocs.add(finalData)
                }
            }
        }

        DatabaseManager.getInstance(Application.instance).saveDocuments(dbId, finalDocs)

        Application.instance.workerHandler.post {
            callback?.call(this, "")
        }
    }

    /**
     * The DeleteByIdTask receives the same database it is batched on; the callback gets 0
     * afterwards, or this bridge and null at once when docId is null.
     */
    open fun DELETE_DOC(dbId: String, docId: String?, callback: JSFunction?) {
        if (docId != null) {
            val databaseManager = DatabaseManager.getInstance(Application.instance)

            val database = databaseManager.getDatabase(dbId)
            database.inBatch(DeleteByIdTask(database, docId))

            Application.instance.workerHandler.post {
                callback?.call(this, 0)
            }
        } else callback?.call(this, null)
    }

    open fun DOCS_BY_ID(dbId: String, docId: String?, callback: JSFunction?) {
        if (docId != null) {
            val databaseManager = DatabaseManager.getInstance(Application.instance)
            val database = databaseManager.getDatabase(dbId)

            // Handed to QueryByDocIdTask during inBatch; the callback gets this same array object
            // with whatever the task added.
            val results = JSONArray()
            database.inBatch(QueryByDocIdTask(database, docId, results))

            Application.instance.workerHandler.post {
                callback?.call(this, results)
            }
        } else callback?.call(this, null)
    }

    open fun DOCS_BY_TYPE(dbId: String, type: String?, callback: JSFunction?) {
        if (type != null) {
            val databaseManager = DatabaseManager.getInstance(Application.instance)
            val database = databaseManager.getDatabase(dbId)

            // As in DOCS_BY_ID, the callback gets the array object that QueryByTypeTask received.
            val results = JSONArray()
            database.inBatch(QueryByTypeTask(database, type, results))

            Application.instance.workerHandler.post {
                callback?.call(this, results)
            }
        } else callback?.call(this, null)
    }

    /**
     * Restricts the listing to files whose extension is cblite2.
     */
    open fun GET_ALL_DB_NAMES(callback: JSFunction?) {
        return GET_ALL_DB_NAMES_WITH("cblite2", callback)
    }

    /**
     * Handler.post defers both the scan and the callback, so this call returns before scanning
     * starts. A missing folder, or a path that is not a directory, still calls back with an empty
     * array.
     */
    open fun GET_ALL_DB_NAMES_WITH(extension: String?, callback: JSFunction?) {
        Handler(Looper.getMainLooper()).post {
            // A fresh DatabaseConfiguration supplies Couchbase Lite's default database directory.
            val config = DatabaseConfiguration()
            val dbFolder = File(config.directory)
            val results = JSONArray()
            if (dbFolder.exists() && dbFolder.isDirectory) {
                // A null or empty extension accepts every file
                val databases = dbFolder.list { _, name ->
                    val index = name.indexOf('.')
                    // The extension is everything after the first dot: "orders.cblite2" gives
                    // "cblite2" and is kept, while "a.b.cblite2" gives "b.cblite2" and fails the
                    // default filter; a name without a dot has an empty extension.
                    val ext = if (index == -1) "" else name.substring(index + 1)
                    if (extension == null || extension.isEmpty()) {
                        true
                    } else {
                        extension == ext
                    }
                }

                // File.list returns null on an I/O error, in which case no names are added.
                databases?.let {
                    for (name in it) {
                        var dbName = name
                        // Cuts at the first dot, so "orders.cblite2" is reported as "orders"; a
                        // name without a dot is kept whole.
                        val index = dbName.indexOf('.')
                        if (index != -1) {
                            dbName = dbName.substring(0, index)
                        }
                        results.put(dbName)
                    }
                }
            }
            Application.instance.workerHandler.post {
                callback?.call(this, results)
            }
        }
    }

    /**
     * Runs an UpdateDataTask for docId with the parsed data inside inBatch on the dbId database,
     * then answers with Unit.
     */
    open fun UPDATE_DOC(dbId: String, docId: String?, data: Any?, callback: JSFunction?) {
        // A null docId or data calls back with a null receiver as well as a null result, like
        // ADD_DOC's missing-argument case.
        if (docId == null || data == null) {
            callback?.call(null, null)
            return
        }

        // A JSObject goes through toJSON, anything else through toString.
        val dataString: String? = if (data is JSObject) {
            data.toJSON()
        } else data.toString()

        if (dataString != null) {
            val document = JsonDictionaryParser.parseJson(dataString)

            if (document != null) {
                var docIdFinal = docId + ""

                val databaseManager = DatabaseManager.getInstance(Application.instance)
                val database = databaseManager.getDatabase(dbId)
                database.inBatch(UpdateDataTask(database, docIdFinal,  document))

                Application.instance.workerHandler.post {
                    callback?.call(this, Unit)
                }

                return
            }
        }

        // Reached when the data cannot be parsed; here the receiver is this bridge, not null.
        callback?.call(this, null)
    }

    /**
     * Posted by ADD_DOC; calls the JS callback with the bridge as receiver and the result, which
     * ADD_DOC passes as an empty string.
     */
    class AddDocCallback(private var result: String, private val bridge: DatabaseBridgeBatch, docId: String, type: String, dbId: String, private val callback: JSFunction?): Runnable {

        override fun run() {
            callback?.call(bridge, result)
        }
    }
}
