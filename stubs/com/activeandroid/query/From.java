// Stand-in for ActiveAndroid's From: the clauses of a SELECT or DELETE on one model's table.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The caller's clause text is used as given; its arguments are bound as parameters. */
public final class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private final List<Object> args = new ArrayList<>();
    private String where;
    private String groupBy;
    private String orderBy;
    private Integer limit;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        where = clause;
        Collections.addAll(this.args, args);
        return this;
    }

    public From groupBy(String groupBy) {
        this.groupBy = groupBy;
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = limit;
        return this;
    }

    /** The rows found, or null for a DELETE (which it runs). */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        if (delete) {
            Cache.execSQL(sql("DELETE"), args);
            return null;
        }
        return (List<T>) Cache.query(type, sql("SELECT *"), args);
    }

    public <T extends Model> T executeSingle() {
        limit(1);
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int count() {
        return Cache.count(sql("SELECT COUNT(*)"), args);
    }

    /** GROUP BY always comes before ORDER BY, whatever order the caller set them in. */
    private String sql(String head) {
        StringBuilder sql = new StringBuilder(head).append(" FROM ").append(Cache.getTableInfo(type).getTableName());
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (groupBy != null) {
            sql.append(" GROUP BY ").append(groupBy);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }
}
