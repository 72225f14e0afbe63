// A small replacement of Couchbase Lite written for this project (stand-in), not the real library.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The clauses built so far by QueryBuilder (select, from, where, order by). Each step of the
 * builder is a query of its own and can be executed.
 */
public abstract class AbstractQuery implements Query {

    final List<SelectResult> select;
    final DataSource from;
    final Expression where;
    final List<Ordering> orderBy;

    AbstractQuery(List<SelectResult> select, DataSource from, Expression where, List<Ordering> orderBy) {
        this.select = select;
        this.from = from;
        this.where = where;
        this.orderBy = orderBy;
    }

    /**
     * Reads the documents of the from database, keeps those for which the where expression is
     * true, sorts them by the orderings (documents that tie stay in the order they were last
     * saved) and gives one result for each.
     */
    @Override
    public ResultSet execute() throws CouchbaseLiteException {
        if (from == null) {
            throw new IllegalStateException("the query has no from clause");
        }
        Database database = from.database;
        List<Map<String, Object>> rows = new ArrayList<>();
        // This stub reads every document into memory and evaluates the where expression on each
        // one, whereas Couchbase Lite compiles the query and runs it against its own SQLite-based
        // store.
        for (Store.Entry entry : database.documents()) {
            if (where == null || Boolean.TRUE.equals(where.evaluate(entry.body))) {
                rows.add(entry.body);
            }
        }
        if (orderBy != null && !orderBy.isEmpty()) {
            Collections.sort(rows, (a, b) -> {
                for (Ordering ordering : orderBy) {
                    int result = ordering.compare(a, b);
                    if (result != 0) {
                        return result;
                    }
                }
                return 0;
            });
        }
        List<Result> results = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> columns = new LinkedHashMap<>();
            for (SelectResult selectResult : select) {
                selectResult.addColumn(columns, database.getName(), row);
            }
            results.add(new Result(columns));
        }
        return new ResultSet(results);
    }

    static <T> List<T> listOf(T[] items) {
        if (items == null) {
            throw new IllegalArgumentException("the clause items cannot be null");
        }
        return Collections.unmodifiableList(new ArrayList<>(Arrays.asList(items)));
    }
}
