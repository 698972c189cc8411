/*
 * Defines the SQLite schema for scanner records with their information tags, scan-option
 * parameters, option-to-option mutual info and saved PDF page numbers, and creates it through
 * SQLiteOpenHelper. Table and column names are public constants so the data-access code builds its
 * queries from the same strings. onCreate creates Scanners before the tables that reference it,
 * and Device_Mutual_Info after Parameters. onUpgrade drops every table and recreates it, which
 * discards all stored rows.
 */
package com.selvilia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

    public static final String TABLE_SCANNERS = "Scanners";
    public static final String TABLE_DEVICE_INFORMATION = "Device_Information";
    public static final String TABLE_PARAMETERS = "Parameters";
    public static final String TABLE_MUTUAL_INFO = "Device_Mutual_Info";
    public static final String TABLE_PDF_PAGE = "pdf_page";

    /**
     * Every table uses _id as its INTEGER PRIMARY KEY, which in SQLite aliases the rowid, so
     * SQLiteDatabase.insert returns this value for a new row.
     */
    public static final String COLUMN_ID = "_id";
    public static final String SCANNER_NAME = "scanner_name";
    public static final String FOREIGN_KEY_SCANNER_ID = "scanner_id";
    public static final String DEVICE_INFORMATION_TAG = "information_tag";
    public static final String DEVICE_INFORMATION_VALUE = "information_value";
    public static final String SCAN_OPTION = "scan_option";
    public static final String SCAN_OPTION_ITEM_VALUE = "item_value";
    public static final String SCAN_OPTION_ITEM_ALIAS = "item_alias";
    public static final String FOREIGN_KEY_SCAN_OPTION_ID = "scan_option_id";
    public static final String PAGE = "page";
    public static final String FILE_NAME = "file_name";

    private static final String TAG = "DBHelper";
    private SQLiteOpenHelper mHelper;
    private static final String DATABASE_NAME = "Database";
    /**
     * Raising VERSION makes SQLiteOpenHelper call onUpgrade on an existing database file, which
     * wipes all data in these tables.
     */
    private static final int VERSION = 1;

    private static final String CREATE_SCANNERS_TABLE =
            "CREATE TABLE " + TABLE_SCANNERS
            + "(" + " "
            + COLUMN_ID + " INTEGER PRIMARY KEY, "
            + SCANNER_NAME + " TEXT"
            + ");";

    private static final String CREATE_DEVICE_INFORMATION_TABLE =
            "CREATE TABLE " + TABLE_DEVICE_INFORMATION
            + "( " + COLUMN_ID + " INTEGER PRIMARY KEY, "
            + FOREIGN_KEY_SCANNER_ID + " INTEGER,"
            + DEVICE_INFORMATION_TAG + " TEXT,"
            + DEVICE_INFORMATION_VALUE + " TEXT,"
            + " FOREIGN KEY(" + FOREIGN_KEY_SCANNER_ID + ") REFERENCES " + TABLE_SCANNERS + "(" + COLUMN_ID + ")"
            + ");";

    private static final String CREATE_PARAMETER_TABLE =
            "CREATE TABLE " + TABLE_PARAMETERS
            + "( " + COLUMN_ID + " INTEGER PRIMARY KEY, "
            + FOREIGN_KEY_SCANNER_ID + " INTEGER,"
            + SCAN_OPTION + " TEXT,"
            + SCAN_OPTION_ITEM_VALUE + " TEXT,"
            + SCAN_OPTION_ITEM_ALIAS + " TEXT,"
            + "FOREIGN KEY(" + FOREIGN_KEY_SCANNER_ID + ") REFERENCES " + TABLE_SCANNERS + "(" + COLUMN_ID + ")"
            + ");";

    /**
     * Mutual-info rows point at a Parameters row, not at a scanner, so their scanner is reached
     * through Parameters.scanner_id.
     */
    private static final String CREATE_MUTUAL_INFO_TABLE =
            "CREATE TABLE " + TABLE_MUTUAL_INFO
            + "( " + COLUMN_ID + " INTEGER PRIMARY KEY, "
            + FOREIGN_KEY_SCAN_OPTION_ID + " INTEGER,"
            + SCAN_OPTION + " TEXT,"
            + SCAN_OPTION_ITEM_VALUE + " TEXT,"
            + SCAN_OPTION_ITEM_ALIAS + " TEXT,"
            + "FOREIGN KEY(" + FOREIGN_KEY_SCAN_OPTION_ID + ") REFERENCES " + TABLE_PARAMETERS + "(" + COLUMN_ID + ")"
            + ");";

    private static final String CREATE_PDF_PAGE_TABLE =
            "CREATE TABLE " + TABLE_PDF_PAGE
            + "( " + COLUMN_ID + " INTEGER PRIMARY KEY, "
            + PAGE + " INTEGER, "
            + FILE_NAME + " TEXT"
            + ");";

    /**
     * The statements are joined with semicolons and split apart again in onUpgrade, so each must
     * keep its trailing semicolon and none may contain one inside.
     */
    private static final String DROP_TABLES = "DROP TABLE IF EXISTS " + TABLE_SCANNERS + ";"
            + "DROP TABLE IF EXISTS " + TABLE_DEVICE_INFORMATION + ";"
    		+ "DROP TABLE IF EXISTS " + TABLE_PARAMETERS + ";"
            + "DROP TABLE IF EXISTS " + TABLE_MUTUAL_INFO + ";"
            + "DROP TABLE IF EXISTS " + TABLE_PDF_PAGE + ";";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    /**
     * Parent tables are created before the tables whose FOREIGN KEY clauses name them: Scanners,
     * then its two children, then Device_Mutual_Info, which references Parameters.
     */
    public void onCreate(SQLiteDatabase database) {
        Log.i(TAG, CREATE_PDF_PAGE_TABLE);
        database.execSQL(CREATE_SCANNERS_TABLE);
        database.execSQL(CREATE_DEVICE_INFORMATION_TABLE);
        database.execSQL(CREATE_PARAMETER_TABLE);
        database.execSQL(CREATE_MUTUAL_INFO_TABLE);
        database.execSQL(CREATE_PDF_PAGE_TABLE);
    }

    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        // execSQL runs one statement at a time.
        for (String drop : DROP_TABLES.split(";")) {
            database.execSQL(drop);
        }
        // Recreating the schema straight after the drops leaves empty tables at the new version.
        onCreate(database);
    }

    public void dropAllTables() {
    }

    @Override
    public synchronized void close() {
        if (mHelper != null) {
            mHelper.close();
        }

        super.close();
    }

}
