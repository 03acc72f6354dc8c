/*
 * Rebuilds greenDAO tables to the current schema while keeping their rows. For each DAO class
 * given, migrate renames an existing table to NAME_TEMP, calls the DAO's static createTable
 * through invokeTableMethod, copies the columns both tables share, then drops the temp table.
 * tableExists decides whether there are old rows to keep, and getColumns reads the old column
 * list. Tables are handled one after another, in the order they are passed.
 */
package com.android.soulsense.db;

import android.database.Cursor;
import android.text.TextUtils;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据库升级: 旧表数据转存临时表, 按新结构重建表, 再把两边都有的列拷回
 */
public class MigrationHelper {

    private static MigrationHelper instance;

    public static MigrationHelper getInstance() {
        if (instance == null) {
            instance = new MigrationHelper();
        }
        return instance;
    }

    @SafeVarargs
    public final void migrate(Database db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            DaoConfig daoConfig = new DaoConfig(db, daoClass);
            String tableName = daoConfig.tablename;
            String tempTableName = tableName + "_TEMP";
            boolean exists = tableExists(db, tableName);
            if (exists) {
                // A temp table left from an earlier run would make the rename fail, so it is
                // dropped first.
                db.execSQL("DROP TABLE IF EXISTS \"" + tempTableName + "\"");
                db.execSQL("ALTER TABLE \"" + tableName + "\" RENAME TO \"" + tempTableName + "\"");
            }
            // createTable is called with false (no IF NOT EXISTS). This works only because the old
            // table was renamed away just before.
            invokeTableMethod(daoClass, "createTable", db, false);
            if (exists) {
                List<String> oldColumns = getColumns(db, tempTableName);
                List<String> columns = new ArrayList<>();
                List<String> newColumns = new ArrayList<>();
                List<String> newValues = new ArrayList<>();
                for (int i = 0; i < daoConfig.properties.length; i++) {
                    String column = daoConfig.properties[i].columnName;
                    // Example: old columns _id and NAME with new properties _id, NAME and AGE
                    // (int) give INSERT INTO "T" ("_id","NAME","AGE") SELECT "_id","NAME",0 FROM
                    // "T_TEMP". New columns that are not primitive are left out of the insert. Old
                    // columns that are no longer in the schema are lost with the temp table.
                    if (oldColumns.contains(column)) {
                        columns.add("\"" + column + "\"");
                    } else if (daoConfig.properties[i].type != null && daoConfig.properties[i].type.isPrimitive()) {
                        newColumns.add("\"" + column + "\"");
                        newValues.add("0");
                    }
                }
                // When no column is shared, nothing is copied and the new table starts empty.
                if (columns.size() > 0) {
                    String columnSql = TextUtils.join(",", columns);
                    String insertSql = columnSql;
                    String selectSql = columnSql;
                    if (newColumns.size() > 0) {
                        insertSql += "," + TextUtils.join(",", newColumns);
                        selectSql += "," + TextUtils.join(",", newValues);
                    }
                    db.execSQL("INSERT INTO \"" + tableName + "\" (" + insertSql + ") SELECT " + selectSql
                            + " FROM \"" + tempTableName + "\"");
                }
                db.execSQL("DROP TABLE \"" + tempTableName + "\"");
            }
        }
    }

    private static boolean tableExists(Database db, String tableName) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{tableName});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    private static List<String> getColumns(Database db, String tableName) {
        List<String> columns = new ArrayList<>();
        // LIMIT 0 returns no rows, but the cursor still reports the table's column names.
        Cursor cursor = db.rawQuery("SELECT * FROM \"" + tableName + "\" LIMIT 0", null);
        try {
            for (String name : cursor.getColumnNames()) {
                columns.add(name);
            }
        } finally {
            cursor.close();
        }
        return columns;
    }

    private static void invokeTableMethod(Class<?> daoClass, String methodName, Database db, boolean flag) {
        try {
            // getDeclaredMethod only finds a method declared on the DAO class itself, and invoking
            // it with a null target needs it to be static. Any failure is rethrown unchecked, with
            // the method and class name.
            Method method = daoClass.getDeclaredMethod(methodName, Database.class, boolean.class);
            method.invoke(null, db, flag);
        } catch (Exception e) {
            throw new RuntimeException(methodName + " failed for " + daoClass.getName(), e);
        }
    }
}
