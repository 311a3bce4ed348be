// Stand-in for ActiveAndroid's TableInfo: a model class's table, read from @Table and @Column.
package com.activeandroid;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {
    final String tableName;
    final String idName;
    final Map<Field, Column> columns = new LinkedHashMap<>();

    TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        // A class without @Table fails here, unlike ActiveAndroid, which then uses the class's
        // simple name as the table name.
        tableName = table.name();
        idName = table.id();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    field.setAccessible(true);
                    columns.put(field, column);
                }
            }
        }
    }

    public String getTableName() {
        return tableName;
    }

    /** CREATE TABLE and CREATE INDEX statements; each leaves an existing table or index as it is. */
    List<String> schema() {
        StringBuilder table = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName)
                .append(" (").append(idName).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        List<String> statements = new ArrayList<>();
        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (Map.Entry<Field, Column> entry : columns.entrySet()) {
            Class<?> type = entry.getKey().getType();
            Column column = entry.getValue();
            // Every type but String and float gets an INTEGER column, double included, unlike
            // ActiveAndroid, which gives double a REAL column.
            table.append(", ").append(column.name()).append(type == String.class ? " TEXT"
                    : type == float.class || type == Float.class ? " REAL" : " INTEGER");
            if (column.unique()) {
                table.append(" UNIQUE ON CONFLICT FAIL");
            }
            for (String group : column.uniqueGroups()) {
                if (!groups.containsKey(group)) {
                    groups.put(group, new ArrayList<String>());
                }
                groups.get(group).add(column.name());
            }
            if (column.index()) {
                statements.add("CREATE INDEX IF NOT EXISTS index_" + tableName + "_" + column.name()
                        + " ON " + tableName + " (" + column.name() + ")");
            }
        }
        for (List<String> group : groups.values()) {
            table.append(", UNIQUE (").append(TextUtils.join(", ", group)).append(") ON CONFLICT FAIL");
        }
        statements.add(0, table.append(")").toString());
        return statements;
    }
}
