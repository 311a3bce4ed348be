// Stand-in for ActiveAndroid's Set: the SET and WHERE of an UPDATE on one model's table.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The caller's text is used as given; SET's arguments, then WHERE's, are bound as parameters. */
public final class Set {
    private final Class<? extends Model> type;
    private final String set;
    private final List<Object> args = new ArrayList<>();
    private String where;

    Set(Class<? extends Model> type, String set, Object... args) {
        this.type = type;
        this.set = set;
        Collections.addAll(this.args, args);
    }

    public Set where(String clause, Object... args) {
        where = clause;
        Collections.addAll(this.args, args);
        return this;
    }

    public void execute() {
        Cache.execSQL("UPDATE " + Cache.getTableInfo(type).getTableName() + " SET " + set
                + (where == null ? "" : " WHERE " + where), args);
    }
}
