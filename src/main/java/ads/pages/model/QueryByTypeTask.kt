/*
 * Runnable that selects all records whose type property equals the given string, sorted by create
 * in descending order, and appends each one's properties to the supplied JSONArray. The array is
 * not cleared, so running the task twice with the same array doubles its entries.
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

class QueryByTypeTask : Runnable {

    private val database: Database
    private val type: String
    private val result: JSONArray

    constructor(ref: Database, doctype: String, res: JSONArray) {
        database = ref
        type = doctype
        result = res
    }

    override fun run() {
        val qbr = QueryBuilder.select(SelectResult.all())
            .from(DataSource.database(database))
            .where(Expression.property("type").equalTo(Expression.string(type)))
            .orderBy(Ordering.property("create").descending())

        val rs = qbr.execute()

        for (r in rs.allResults()) {
            val map = r.toMap()

            // Takes the single key that wraps the row's properties.
            val key = map.keys.elementAt(0)
            val data = map[key] as Map<String, Any>

            result.put(JSONObject(data))
        }
    }
}
