// Stand-in for ActiveAndroid's Model: one row of its subclass's @Table, with the @Column fields as columns.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.Map;

public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    /** Inserts the row when it has no id yet, otherwise updates it. Returns the id (-1 when the insert failed). */
    public final Long save() {
        TableInfo info = Cache.getTableInfo(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<Field, Column> entry : info.columns.entrySet()) {
                String name = entry.getValue().name();
                Object value = Cache.sqlValue(entry.getKey().get(this));
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Long) {
                    values.put(name, (Long) value);
                } else if (value instanceof Double) {
                    values.put(name, (Double) value);
                } else {
                    values.put(name, (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        SQLiteDatabase db = Cache.openDatabase();
        if (mId == null) {
            mId = db.insert(info.tableName, null, values);
            Cache.addEntity(info, this);
        } else {
            db.update(info.tableName, values, info.idName + " = ?", new String[]{mId.toString()});
        }
        return mId;
    }

    public final void delete() {
        TableInfo info = Cache.getTableInfo(getClass());
        Cache.openDatabase().delete(info.tableName, info.idName + " = ?", new String[]{String.valueOf(mId)});
        Cache.removeEntity(info, this);
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where(Cache.getTableInfo(type).idName + " = ?", id).executeSingle();
    }

    final void loadFromCursor(TableInfo info, Cursor cursor) throws IllegalAccessException {
        mId = cursor.getLong(cursor.getColumnIndex(info.idName));
        for (Map.Entry<Field, Column> entry : info.columns.entrySet()) {
            Field field = entry.getKey();
            Class<?> type = field.getType();
            int i = cursor.getColumnIndex(entry.getValue().name());
            // Only String, int, long, boolean and float fields and their boxed types are read
            // back; a column of any other type, such as double, Date or another Model, leaves its
            // field as it was, unlike ActiveAndroid, which loads those types too.
            if (cursor.isNull(i)) {
                // A primitive field keeps its initial value.
                if (!type.isPrimitive()) {
                    field.set(this, null);
                }
            } else if (type == String.class) {
                field.set(this, cursor.getString(i));
            } else if (type == int.class || type == Integer.class) {
                field.set(this, cursor.getInt(i));
            } else if (type == long.class || type == Long.class) {
                field.set(this, cursor.getLong(i));
            } else if (type == boolean.class || type == Boolean.class) {
                field.set(this, cursor.getInt(i) != 0);
            } else if (type == float.class || type == Float.class) {
                field.set(this, cursor.getFloat(i));
            }
        }
    }

    /** Two objects of one model class are equal when they hold the same saved row. */
    @Override
    public boolean equals(Object obj) {
        if (mId != null && obj != null && obj.getClass() == getClass()) {
            return mId.equals(((Model) obj).mId);
        }
        return this == obj;
    }

    @Override
    public int hashCode() {
        return mId == null ? super.hashCode() : getClass().hashCode() * 31 + mId.hashCode();
    }
}
