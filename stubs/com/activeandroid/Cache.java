// Stand-in for ActiveAndroid's Cache: app context, open database, tables made so far, loaded models.
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.os.Bundle;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A row loaded again while its object is still cached is loaded into that same object. */
public final class Cache {
    private static Context context;
    private static SQLiteDatabase database;
    private static final Map<Class<?>, TableInfo> tables = new ConcurrentHashMap<>();
    private static final LruCache<String, Model> entities = new LruCache<>(1024);

    private Cache() {
    }

    static void initialize(Context appContext) {
        context = appContext.getApplicationContext();
        String name = null;
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            name = meta == null ? null : meta.getString("AA_DB_NAME");
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always found.
        }
        if (database != null) {
            database.close();
        }
        // The database opens with no version check, unlike ActiveAndroid, which also reads
        // AA_DB_VERSION and runs the SQL migration scripts in the app's assets when the version
        // rises.
        database = context.openOrCreateDatabase(name == null ? "Application.db" : name, Context.MODE_PRIVATE, null);
        tables.clear();
        entities.evictAll();
    }

    public static Context getContext() {
        return context;
    }

    static SQLiteDatabase openDatabase() {
        return database;
    }

    /** The table of a model class, created in the database the first time the class is used. */
    public static TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = tables.get(type);
        // Tables are created here, one class at a time on first use, unlike ActiveAndroid, which
        // creates the tables of all its models when the database is first created.
        if (info == null) {
            info = new TableInfo(type);
            for (String sql : info.schema()) {
                database.execSQL(sql);
            }
            tables.put(type, info);
        }
        return info;
    }

    /** Runs a SELECT * on the model's table and loads each row into its cached object or a new one. */
    public static List<Model> query(Class<? extends Model> type, String sql, List<Object> args) {
        TableInfo info = getTableInfo(type);
        Cursor cursor = rawQuery(sql, args);
        try {
            List<Model> models = new ArrayList<>();
            int idColumn = cursor.getColumnIndex(info.idName);
            while (cursor.moveToNext()) {
                String key = info.tableName + "@" + cursor.getLong(idColumn);
                Model model = entities.get(key);
                if (model == null) {
                    model = type.getDeclaredConstructor().newInstance();
                }
                model.loadFromCursor(info, cursor);
                entities.put(key, model);
                models.add(model);
            }
            return models;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
    }

    public static int count(String sql, List<Object> args) {
        Cursor cursor = rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public static void execSQL(String sql, List<Object> args) {
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = sqlValue(args.get(i));
        }
        database.execSQL(sql, values);
    }

    static void addEntity(TableInfo info, Model model) {
        entities.put(info.tableName + "@" + model.getId(), model);
    }

    static void removeEntity(TableInfo info, Model model) {
        entities.remove(info.tableName + "@" + model.getId());
    }

    /** What a Java value is stored as: booleans 1/0, whole numbers as long, float/double as double, else text. */
    static Object sqlValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? null : value.toString();
    }

    /** rawQuery with each argument bound by its type (null, long, double or text). */
    private static Cursor rawQuery(String sql, final List<Object> args) {
        return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                for (int i = 0; i < args.size(); i++) {
                    Object value = sqlValue(args.get(i));
                    if (value == null) {
                        query.bindNull(i + 1);
                    } else if (value instanceof Long) {
                        query.bindLong(i + 1, (Long) value);
                    } else if (value instanceof Double) {
                        query.bindDouble(i + 1, (Double) value);
                    } else {
                        query.bindString(i + 1, (String) value);
                    }
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
    }
}
