// Stands in for LitePal's org.litepal.crud.LitePalSupport (not served): save() writes the model's
// non-static, non-transient fields as one row of the table named after the model class (created
// when missing, with an autoincrement id), the values bound as parameters.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

public class LitePalSupport {

    public boolean save() {
        String table = getClass().getSimpleName().toLowerCase(Locale.ROOT);
        StringBuilder columns = new StringBuilder("id INTEGER PRIMARY KEY AUTOINCREMENT");
        ContentValues values = new ContentValues();
        try {
            for (Class<?> c = getClass(); c != LitePalSupport.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    String name = f.getName().toLowerCase(Locale.ROOT);
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || name.equals("id")) continue;
                    f.setAccessible(true);
                    Object v = f.get(this);
                    columns.append(", ").append(name);
                    if (v instanceof Boolean) values.put(name, (Boolean) v);
                    else if (v instanceof Float || v instanceof Double) values.put(name, ((Number) v).doubleValue());
                    else if (v instanceof Number) values.put(name, ((Number) v).longValue());
                    else values.put(name, v == null ? null : v.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        SQLiteDatabase db = LitePal.getDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + columns + ")");
        return db.insert(table, null, values) != -1;
    }
}
