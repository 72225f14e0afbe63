/*
 * Lets JavaScript in a LiquidCore JSContext add, update, delete and query documents in the shared
 * DocumentStore singleton. Each entry point turns its JS arguments into a map with docId, type and
 * data keys, or into a plain key. It calls the store directly and only then posts the JS callback
 * to Application.instance.workerHandler, so the callback runs after the store call has returned.
 * Small Runnable classes carry the callback, the bridge as receiver and the result: an empty
 * string after adds, Unit after an update, 0 after a delete and a JSONArray after a query.
 */
package ads.pages

import app.api.request.JsonDictionaryParser
import ads.pages.model.DeleteDocumentTask
import ads.pages.model.DocumentStore
import live.coconut.Application
import java.util.ArrayList
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject
import org.liquidplayer.javascript.JSArray
import org.liquidplayer.javascript.JSContext
import org.liquidplayer.javascript.JSFunction
import org.liquidplayer.javascript.JSObject
import org.liquidplayer.javascript.JSValue

/**
 * Passes its own class and the label DATABASE to BridgeObject; DatabaseBridgeBatch passes
 * DATABASE2 and adds a dbId parameter to each operation.
 */
open class DatabaseBridge(context: JSContext) : BridgeObject(context, DatabaseBridge::class.java, "DATABASE") {

    /**
     * Stores one document: ADD_DOC("a1", "note", {x: 1}, cb) saves {docId: "a1", type: "note",
     * data: parsed {x: 1}} and later calls cb with an empty string.
     */
    open fun ADD_DOC(docId: String?, type: String?, data: Any?, callback: JSFunction?) {
        if (docId != null && type != null && data != null) {
            // A JSObject is serialized with toJSON; any other value, such as a string already
            // holding JSON text, goes through toString before parsing.
            val dataObject: String? = if (data is JSObject) {
                data.toJSON()
            } else data.toString()

            if (dataObject != null) {
                val searchObject = JsonDictionaryParser.parseJson(dataObject)
                // A null parse result falls through to the call with this bridge and null below,
                // and nothing is saved.
                if (searchObject != null) {

                    val document: MutableMap<String, Any> = HashMap()
                    document["docId"] = docId
                    document["type"] = type
                    document["data"] = searchObject
                    // saveDocuments takes a list, so the single document is wrapped in a
                    // one-element list.
                    val documents: MutableList<Map<String, Any>> = ArrayList()
                    documents.add(document)
                    DocumentStore.getInstance(Application.instance).saveDocuments(documents)

                    Application.instance.workerHandler.post(SingleAddDocCallback("", this, docId, type, callback))

                    return
                }
            }

            callback?.call(this, null)
            return
        }

        // Reached when docId, type or data is null; unlike the parse-failure path above, the
        // receiver is null too.
        callback?.call(null, null)
    }

    /**
     * Saves the array's usable entries in one saveDocuments call and answers with an empty string
     * however many were dropped; a docs value that is not a JSArray saves an empty list and still
     * calls back.
     */
    fun ADD_DOCS(docs: Any, callback: JSFunction?) {
        val jsonDocs: MutableList<JSONObject> = ArrayList()
        if (docs is JSArray) {
            for (v in docs) {
                if (v is JSValue) {
                    // JSONObject's constructor throws JSONException when an element's JSON is not
                    // an object, which ends the whole call before anything is saved.
                    jsonDocs.add(JSONObject(v.toJSON()))
                }
            }
        }

        val finalDocs: MutableList<Map<String, Any>> = ArrayList()
        for (jsonObject in jsonDocs) {
            // optString yields an empty string for a missing key, so such an entry is still saved
            // rather than skipped.
            val docId = jsonObject.optString("docId")
            val type = jsonObject.optString("type")
            // optJSONObject returns null when data is absent or not an object, and that entry is
            // left out of finalDocs.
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

        DocumentStore.getInstance(Application.instance).saveDocuments(finalDocs)

        Application.instance.workerHandler.post {
            callback?.call(this, "")
        }
    }

    /**
     * Runs a DeleteDocumentTask for docId inside inBatch on the store's database, then answers
     * with 0; a null docId answers at once with this bridge and null.
     */
    open fun DELETE_DOC(docId: String?, callback: JSFunction?) {
        if (docId != null) {
            val documentStore = DocumentStore.getInstance(Application.instance)
            documentStore.database.inBatch(DeleteDocumentTask(documentStore, docId))

            Application.instance.workerHandler.post(DeleteDocCallback(callback, this))
        } else callback?.call(this, null)
    }

    /**
     * The JSONArray from queryByDocId is captured now and handed unchanged to the callback when
     * DocsByIdCallback runs.
     */
    open fun DOCS_BY_ID(docId: String?, callback: JSFunction?) {
        if (docId != null) {
            val documents = DocumentStore.getInstance(Application.instance)
                .queryByDocId(docId)

            Application.instance.workerHandler.post(DocsByIdCallback(callback, this, documents))
        } else callback?.call(this, null)
    }

    /**
     * Same flow as DOCS_BY_ID, with the array taken from queryByType.
     */
    open fun DOCS_BY_TYPE(type: String?, callback: JSFunction?) {
        if (type != null) {
            val documents = DocumentStore.getInstance(Application.instance)
                .queryByType(type)

            Application.instance.workerHandler.post(DocsByTypeCallback(callback, this, documents))
        } else callback?.call(this, null)
    }

    /**
     * Hands the parsed data to updateData for docId and answers with Unit; null arguments give a
     * null receiver and result, unparseable data gives this bridge and null.
     */
    open fun UPDATE_DOC(docId: String?, data: Any?, callback: JSFunction?) {
        if (docId == null || data == null) {
            callback?.call(null, null)
            return
        }

        val dataString: String? = if (data is JSObject) {
            data.toJSON()
        } else data.toString()

        if (dataString != null) {
            val document = JsonDictionaryParser.parseJson(dataString)

            if (document != null) {
                var docIdFinal = docId + ""

                DocumentStore.getInstance(Application.instance)
                    .updateData(docIdFinal, document)

                Application.instance.workerHandler.post(UpdateDocCallback(this, callback))

                return
            }
        }

        callback?.call(this, null)
    }

    /**
     * Posted by ADD_DOC; calls the JS callback with the bridge as receiver and the result, which
     * ADD_DOC passes as an empty string.
     */
    class SingleAddDocCallback(private var result: String, private val bridge: DatabaseBridge, docId: String?, type: String?, private val callback: JSFunction?): Runnable {
        override fun run() {
            callback?.call(bridge, result)
        }
    }

    /**
     * Answers UPDATE_DOC with Unit as the result.
     */
    class UpdateDocCallback(private val bridge: DatabaseBridge, private val callback: JSFunction?) : Runnable {
        override fun run() {
            callback?.call(bridge, Unit)
        }
    }

    /**
     * Answers DELETE_DOC with 0 as the result.
     */
    class DeleteDocCallback(private val callback: JSFunction?, private val bridge: DatabaseBridge) : Runnable {
        override fun run() {
            callback?.call(bridge, 0)
        }
    }

    /**
     * Holds the array from DOCS_BY_TYPE until the posted run passes it to the callback.
     */
    class DocsByTypeCallback(private val callback: JSFunction?, private val bridge: DatabaseBridge, private val result: JSONArray) : Runnable {
        override fun run() {
            callback?.call(bridge, result)
        }
    }

    class DocsByIdCallback(private val callback: JSFunction?, private val bridge: DatabaseBridge, private val result: JSONArray) : Runnable {
        override fun run() {
            callback?.call(bridge, result)
        }
    }
}
