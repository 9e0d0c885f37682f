/*
 * Stores name/value string pairs in a single SQLite table, which the constructor opens or creates
 * and which every method then reaches through one shared database handle. Each public method holds
 * the mSync lock, so calls from different threads run one at a time against that handle. Rows are
 * written by name and value and read back by auto-increment _id or by name. Results come back as
 * Row objects holding strings, or, from GetAllRows, as a raw Cursor.
 */
package com.obrinex.sdk.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obrinex.sdk.core.Logger;

public class DBHelper
{
    /**
     * Set once in the constructor, spliced into the CREATE TABLE text and passed as the table to
     * every query.
     */
    private String dataBaseTableName = "";

    private SQLiteDatabase db;

    /**
     * Guards db so that opening, closing and each query or write never overlap across threads.
     */
    private final Object mSync = new Object();

    /**
     * Represent a row in the Db.
     */
    public class Row
    {
        private String rowId = null;

        private String name = null;

        private String value = null;

        /**
         * The fetch methods pass the _id as decimal text, or all nulls to mean that no row
         * matched.
         */
        Row(String row_val, String name_val, String value_val)
        {
            rowId = row_val;
            name  = name_val;
            value = value_val;
        }

        public String getRowId()
        {
            return rowId;
        }

        public String getName()
        {
            return name;
        }

        public String getValue()
        {
            return value;
        }

    }

    public DBHelper(Context ctx, String dbName, String dbTableName)
    {
        synchronized(mSync) {
            try
            {
                dataBaseTableName = dbTableName;
                db = ctx
                    .openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                // Both text columns are declared not null, so SQLite rejects a row with a null
                // name or value and insert then returns -1.
                db.execSQL("CREATE TABLE IF NOT EXISTS " + dbTableName + "("
                    + "_id INTEGER PRIMARY KEY autoincrement, "
                    + "nameString text not null, " + "valueString text not null" + ");");
            }
            catch (Exception e)
            {
                // The failure is logged and not rethrown, so the caller still gets a DBHelper
                // object.
                Logger.debug("DataBase Creation or Opening Failed");
            }
        }
    }

    public void close()
    {
        synchronized(mSync) {
            db.close();
        }
    }

    public boolean isOpen()
    {
        synchronized(mSync) {
            return db.isOpen();
        }
    }

    public void createRow(long id, String name, String value)
    {
        synchronized(mSync) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("nameString", name);
            initialValues.put("valueString", value);

            // SQLite assigns _id through autoincrement; insert returns the new row id, or -1 on
            // error.
            if(db.insert(dataBaseTableName, null, initialValues) == -1)
            {
                Logger.debug("DB Create Row failed");
            }
        }
    }

    public void deleteRow(String rowName)
    {
        synchronized(mSync) {
            // Removes every row whose nameString matches; String.valueOf on a null rowName gives
            // the text "null", which is then matched literally.
            if(db.delete(dataBaseTableName, "nameString=?",
                new String[] { String.valueOf(rowName) }) == -1)
            {
                Logger.debug("DB Delete Row failed");
            }
        }
    }

    public Row fetchRowbyId(long rowId)
    {
        synchronized(mSync) {
            Row row = null;
            try
            {
                // The id is bound as text, so rowId 7 becomes the argument "7" for _id=?.
                Cursor c = db.query(dataBaseTableName, new String[] {
                    "_id", "nameString", "valueString" }, "_id=?",
                    new String[] { String.valueOf(rowId) }, null,
                    null, null);
                // No match gives a Row with all-null fields, while a SQLException gives null, so
                // callers can tell the two cases apart.
                if (c.getCount() > 0)
                {
                    // A new cursor starts before the first row, so one moveToNext lands on the
                    // first result.
                    c.moveToNext();
                    // Column 0 is _id read as a long and turned into text, so 42 becomes "42".
                    row = new Row(Long.toString(c.getLong(0)), c
                        .getString(1), c.getString(2));
                }
                else
                {
                    row = new Row(null, null, null);
                }
                c.close();
            }
            catch (SQLException e)
            {
                Log.e("Exception on query", e.toString());
                row = null;
            }
            return row;
        }
    }

    public Row fetchRowbyName(String rowName)
    {
        synchronized(mSync) {
            Row row = null;
            try
            {
                Cursor c = db.query(dataBaseTableName, new String[] {
                    "_id", "nameString", "valueString" }, "nameString=?",
                    new String[] { String.valueOf(rowName) }, null,
                    null, null);
                // The schema does not make names unique; if several rows share a name, only the
                // first one returned is used.
                if (c.getCount() > 0)
                {
                    c.moveToNext();
                    row = new Row(Long.toString(c.getLong(0)), c
                        .getString(1), c.getString(2));
                }
                else
                {
                    row = new Row(null, null, null);
                }
                c.close();
            }
            catch (SQLException e)
            {
                Log.e("Exception on query", e.toString());
                row = null;
            }
            return row;
        }
    }

    public void updateRow(String name, String value)
    {
        synchronized(mSync) {
            ContentValues args = new ContentValues();
            args.put("nameString", name);
            args.put("valueString", value);
            // Rewrites valueString on every row with this name; nameString is set to the same name
            // it already has.
            db.update(dataBaseTableName, args, "nameString=?", new String[] {
                String.valueOf(name) });
        }
    }

    /**
     * The caller owns the returned Cursor and must close it. It is read after the lock has been
     * released, and it is null on SQLException.
     */
    public Cursor GetAllRows()
    {
        synchronized(mSync) {
            Cursor cursor;
            try
            {
                cursor = db.query(dataBaseTableName, new String[] {
                        "_id", "nameString","valueString" }, null, null,
                    null, null, null);
            }
            catch (SQLException e)
            {
                Log.e("Exception on query", e.toString());
                cursor = null;
            }
            return cursor;
        }
    }

}
