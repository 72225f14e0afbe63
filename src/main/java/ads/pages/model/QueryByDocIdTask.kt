/*
 * Runnable that queries the given database for records whose docId property equals the given id,
 * sorted by create with the newest first. It appends each record's properties as a JSONObject to
 * the caller's JSONArray, which the caller reads after run returns. Nothing is cleared first, so
 * reusing an array accumulates results.
 */
package ads.pages.model

import com.couchbase.lite.DataSource
import com.couchbase.lite.Database
import com.couchbase.lite.Expression
import com.couchbase.lite.Ordering
import com.couchbase.lite.QueryBuilder
import com.couchbase.lite.SelectResult
import org.json.JSONArray
import org.json.JSONObject

class QueryByDocIdTask : Runnable {

    private val database: Database
    private val docId: String
    private val result: JSONArray

    constructor(ref: Database, doc: String, res: JSONArray) {
        database = ref
        docId = doc
        result = res
    }

    override fun run() {
        val queryByDocIdTask = QueryBuilder.select(SelectResult.all()).from(DataSource.database(database))
            .where(Expression.property("docId").equalTo(Expression.string(docId)))
            .orderBy(Ordering.property("create").descending())

        val rs = queryByDocIdTask.execute()

        val results = rs.allResults()

        for (r in results) {
            val map = r.toMap()

            // SelectResult.all() wraps each row's properties under one key, so the first key
            // yields the whole record.
            val key = map.keys.elementAt(0)
            val data = map[key] as Map<String, Any>

            result.put(JSONObject(data))
        }
    }
}
