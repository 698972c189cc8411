/*
 * Wraps one writable SQLite database from DBHelper and offers the app's reads and writes: storing
 * scanner models with their information tags and scan-option parameters, linking option values in
 * the mutual-info table, querying supported values and aliases, and remembering a page number per
 * PDF file name. open() must run before the query and write methods, since they use the database
 * field it sets, and close() releases the helper. Scanner rows are found by name; the other tables
 * are reached through the scanner's _id, and mutual-info rows through a Parameters _id. Write
 * batches run in transactions that commit only if no exception is thrown.
 */
package com.selvilia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selvilia.mibox_app.model.DeviceInformationModel;
import com.selvilia.mibox_app.model.DeviceMutualInfoModel;
import com.selvilia.mibox_app.model.DeviceParameterModel;
import com.selvilia.mibox_app.model.ScanOptionKey;

import java.util.ArrayList;
import java.util.HashMap;

public class FileDataSource {
    public static String TAG = "FileDataSource";

    private SQLiteDatabase database;
    private DBHelper dbHelper;

    public FileDataSource(Context context) {
        dbHelper = new DBHelper(context);
    }
    
    /**
     * Must be called first; getWritableDatabase may create or upgrade the file through DBHelper's
     * onCreate and onUpgrade.
     */
    public void open() throws SQLException {
    	Log.i(TAG, "open");
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Stores a full capability set under one scanner row named after the first information entry's
     * Model value. Returns false when that name already has a scanner row, because
     * addScannerRecord then gives -1, and also when any step throws, for example on an empty first
     * list. The two lists are read with the same index, so the parameter list needs at least as
     * many entries as the information list.
     */
    public boolean addDeviceCapability(ArrayList<DeviceInformationModel> deviceInformationModel, ArrayList<DeviceParameterModel> deviceParameterModel) {
        try {
            // The scanner row is inserted before the transaction starts, so it stays in the table
            // even when the later inserts roll back.
            long scannerID = addScannerRecord(deviceInformationModel.get(0).getDeviceInformation().get(DeviceInformationModel.DeviceInformation.Model.name()));
            database.beginTransaction();
            for (int i = 0; i < deviceInformationModel.size(); i++) {
                // Every entry is written under this single scannerID, not under its own Model
                // value. On -1 the method returns without setTransactionSuccessful, so the finally
                // block rolls the transaction back.
                if (scannerID >= 0) {
                    // One row per DeviceInformation enum constant, holding null where the entry's
                    // map lacks that key.
                    for (DeviceInformationModel.DeviceInformation deviceInformationModelKey : DeviceInformationModel.DeviceInformation.values()) {
                        ContentValues values = new ContentValues();
                        values.put(DBHelper.FOREIGN_KEY_SCANNER_ID, scannerID);
                        values.put(DBHelper.DEVICE_INFORMATION_TAG, deviceInformationModelKey.name());
                        values.put(DBHelper.DEVICE_INFORMATION_VALUE, deviceInformationModel.get(i).getDeviceInformation().get(deviceInformationModelKey.name()));
                        database.insert(DBHelper.TABLE_DEVICE_INFORMATION, null, values);
                    }
                    for (DeviceParameterModel.DeviceParameter deviceParameterModelKey : DeviceParameterModel.DeviceParameter.values()) {
                        HashMap<String, String> deviceParams = deviceParameterModel.get(i).getParams().get(deviceParameterModelKey.name());
                        // Enum keys absent from the entry's params are skipped instead of
                        // throwing.
                        if (deviceParams != null) {
                            for (String key : deviceParams.keySet()) {
                                ContentValues values = new ContentValues();
                                values.put(DBHelper.FOREIGN_KEY_SCANNER_ID, scannerID);
                                values.put(DBHelper.SCAN_OPTION, deviceParameterModelKey.name());
                                values.put(DBHelper.SCAN_OPTION_ITEM_VALUE, key);
                                values.put(DBHelper.SCAN_OPTION_ITEM_ALIAS, deviceParams.get(key));
                                Log.e(TAG, " deviceParams = " + deviceParameterModelKey.name() + " ,value  = " + key + " ,alias = " + deviceParams.get(key));
                                database.insert(DBHelper.TABLE_PARAMETERS, null, values);
                            }
                        }
                    }
                } else
                    return false;
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // inTransaction is false when the failure happened before beginTransaction, such as
            // get(0) on an empty list, so endTransaction is only called after a matching begin.
            if (database.inTransaction()) {
                database.endTransaction();
            }
        }
        return true;
    }

    /**
     * Inserts a scanner row only when none with this name exists and returns its new _id; an
     * existing name or an exception gives -1, so callers treat a non-negative result as a newly
     * added scanner.
     */
    public long addScannerRecord(String scannerName) {
        long nScnnerID;
        long nRowsID = -1;
        Cursor cursor = database.rawQuery("SELECT * FROM "
                + DBHelper.TABLE_SCANNERS + " WHERE "
                + DBHelper.SCANNER_NAME + " is ?", new String[]{String.valueOf(scannerName)});
        try {
            if (cursor.getCount() == 0) {
                ContentValues values = new ContentValues();
                values.put(DBHelper.SCANNER_NAME, scannerName);
                nScnnerID = database.insert(DBHelper.TABLE_SCANNERS, null, values);
                nRowsID = nScnnerID;
            }
        } catch (Exception e) {
            e.printStackTrace();
            nRowsID = -1;
        } finally {
            cursor.close();
        }
        return nRowsID;
    }

    /**
     * Projection for Scanners queries: _id at index 0, scanner_name at index 1.
     */
    private String[] scanner_record = {DBHelper.COLUMN_ID , DBHelper.SCANNER_NAME};

    /**
     * Returns the smallest _id among rows with exactly this name, or -1 when none match or the
     * query throws. Example: rows (3, 'A') and (7, 'A') give 3 for 'A'.
     */
    public int getModelID(String name) {
        int nModelID = -1;
        Cursor cursor = null;
        try {
            cursor = database.query(DBHelper.TABLE_SCANNERS , scanner_record, DBHelper.SCANNER_NAME + " =?", new String[]{name}, null, null, "_id ASC");
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and -1 is kept.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (cursor != null) {
                    nModelID = cursor.getInt(0);
                    break;
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
            nModelID = -1;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return nModelID;
    }

    /**
     * Lists every scanner name in _id order; if reading throws, the names collected so far are
     * returned.
     */
    public ArrayList<String> getScannerRecord() {
        ArrayList<String> scannerNames = new ArrayList<String>();
        Cursor cursor = null;

        try {
            cursor = database.query(DBHelper.TABLE_SCANNERS , scanner_record, null, null, null, null, "_id ASC");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (cursor != null)
                    scannerNames.add(cursor.getString(cursor.getColumnIndex(DBHelper.SCANNER_NAME)));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return scannerNames;
    }

    /**
     * Loads information tag/value pairs for the named scanner. An unknown name gives id -1, which
     * matches no rows, so an empty model comes back; null is returned only when reading throws.
     */
    public DeviceInformationModel getDeviceInformation(String name) {
        int nModelID = getModelID(name);
        DeviceInformationModel model = new DeviceInformationModel();
        Cursor cursor = database.rawQuery("SELECT * FROM "
                + DBHelper.TABLE_DEVICE_INFORMATION + " WHERE "
                + DBHelper.FOREIGN_KEY_SCANNER_ID + " = "
                + nModelID, null);

        try {
            while (cursor.moveToNext()) {
                // Indexes 2 and 3 are information_tag and information_value in the
                // Device_Information column order.
                model.addDeviceInformation(cursor.getString(2), cursor.getString(3));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return model;
    }

    /**
     * Writes information rows only, giving each entry its own scanner row named by its Model
     * value; entries whose name already exists are skipped rather than failing the batch.
     * Exceptions are printed and swallowed, and the transaction then rolls back.
     */
    public void addDeviceInformation(ArrayList<DeviceInformationModel> deviceInformationModel) {
        try {
            database.beginTransaction();
            for (int i = 0; i < deviceInformationModel.size(); i++) {
                String strName = deviceInformationModel.get(i).getDeviceInformation().get(DeviceInformationModel.DeviceInformation.Model.name());
                // addScannerRecord runs inside this transaction, so its insert is rolled back too
                // if a later step throws.
                long nModelID = addScannerRecord(strName);
                if (nModelID >= 0) {
                    for (DeviceInformationModel.DeviceInformation deviceInformationModelKey : DeviceInformationModel.DeviceInformation.values()) {
                        ContentValues values = new ContentValues();
                        values.put(DBHelper.FOREIGN_KEY_SCANNER_ID, nModelID);
                        values.put(DBHelper.DEVICE_INFORMATION_TAG, deviceInformationModelKey.name());
                        values.put(DBHelper.DEVICE_INFORMATION_VALUE, deviceInformationModel.get(i).getDeviceInformation().get(deviceInformationModelKey.name()));
                        database.insert(DBHelper.TABLE_DEVICE_INFORMATION, null, values);
                    }
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Writes each entry's parameters under a new scanner row named by getModelName; names already
     * stored are skipped. Every DeviceParameter name must be present in the entry's params,
     * otherwise the batch rolls back.
     */
    public void addDeviceParameters(ArrayList<DeviceParameterModel> deviceParameterModel) {
        try {
            database.beginTransaction();
            for (int i = 0; i < deviceParameterModel.size(); i++) {
                String strName = deviceParameterModel.get(i).getModelName();
                long nModelID = addScannerRecord(strName);
                if (nModelID >= 0) {
                    for (DeviceParameterModel.DeviceParameter deviceParameterModelKey : DeviceParameterModel.DeviceParameter.values()) {
                        HashMap<String, String> deviceParams = deviceParameterModel.get(i).getParams().get(deviceParameterModelKey.name());
                        for (String key : deviceParams.keySet()) {
                            ContentValues values = new ContentValues();
                            values.put(DBHelper.FOREIGN_KEY_SCANNER_ID, nModelID);
                            values.put(DBHelper.SCAN_OPTION, deviceParameterModelKey.name());
                            values.put(DBHelper.SCAN_OPTION_ITEM_VALUE, key);
                            values.put(DBHelper.SCAN_OPTION_ITEM_ALIAS, deviceParams.get(key));
                            database.insert(DBHelper.TABLE_PARAMETERS, null, values);
                        }
                    }
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * For the named scanner, links each ScanOptionKey (option name plus value) to its Parameters
     * row and stores the key's nested option to value-to-alias maps as Device_Mutual_Info rows
     * pointing at that row's _id. Keys with no matching Parameters row are skipped, and an
     * exception rolls back the whole batch.
     */
    public void addScanOptionMutualInfo(ArrayList<DeviceMutualInfoModel> deviceMutualInfoModel, String strName) {
        Cursor cursor = null;
        try {
            database.beginTransaction();
            for (int i = 0; i < deviceMutualInfoModel.size(); i++) {
                HashMap<ScanOptionKey, HashMap<String, HashMap<String, String>>> mutualInfo = deviceMutualInfoModel.get(i).getMutualInfo();
                for (ScanOptionKey key : mutualInfo.keySet()) {
                    // The one cursor variable is reused for every query, so the previous cursor is
                    // closed before each reassignment and the finally block closes the last one.
                    if (cursor != null) cursor.close();
                    cursor = database.rawQuery("SELECT _id FROM " + DBHelper.TABLE_PARAMETERS
                                    + " WHERE " + DBHelper.SCAN_OPTION + " =?"
                                    + " AND " + DBHelper.SCAN_OPTION_ITEM_VALUE + "=?"
                                    + " AND " + DBHelper.FOREIGN_KEY_SCANNER_ID
                                    + " in ( SELECT _id FROM Scanners WHERE scanner_name =?)"
                            , new String[]{key.getStrScanOptionName(), key.getStrScanOptionValue(), strName});
                    // If several Parameters rows match, only the first is used.
                    if (cursor.moveToFirst()) {
                        int scan_option_id = cursor.getInt(0);
                        HashMap<String, HashMap<String, String>> scanOption_mutualInfo = mutualInfo.get(key);
                        for (String scanOptionKey : scanOption_mutualInfo.keySet()) {
                            HashMap<String, String> mutual_info = scanOption_mutualInfo.get(scanOptionKey);
                            cursor.close();
                            cursor = database.rawQuery("SELECT * FROM " + DBHelper.TABLE_MUTUAL_INFO
                                    + " WHERE " + DBHelper.FOREIGN_KEY_SCAN_OPTION_ID + " = ?", new String[]{"" + scan_option_id});
                            // Rows are written only while the parameter row has no mutual-info
                            // rows, checked by scan_option_id alone, so per parameter row the
                            // first inner map reached that has entries is stored and later maps,
                            // or a repeated call, add nothing.
                            if (!cursor.moveToFirst()) {
                                for (String strValueKey : mutual_info.keySet()) {
                                    ContentValues values = new ContentValues();
                                    values.put(DBHelper.FOREIGN_KEY_SCAN_OPTION_ID, scan_option_id);
                                    values.put(DBHelper.SCAN_OPTION, scanOptionKey);
                                    values.put(DBHelper.SCAN_OPTION_ITEM_VALUE, strValueKey);
                                    values.put(DBHelper.SCAN_OPTION_ITEM_ALIAS, mutual_info.get(strValueKey));
                                    database.insert(DBHelper.TABLE_MUTUAL_INFO, null, values);
                                }
                            }
                        }
                    }
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.endTransaction();
        }
    }

    /**
     * Builds a DeviceParameterModel from mutual-info rows whose scan_option equals the enum's name
     * and whose parent row is picked by the nested query on strName; returns null when reading
     * throws.
     */
    public DeviceParameterModel getScanOptionMutualInfo(DeviceParameterModel.DeviceParameter scanOptionMutualInfo, String strName) {
        DeviceParameterModel deviceParameterModel;
        Cursor cursor = database.rawQuery("SELECT * FROM "
                + DBHelper.TABLE_MUTUAL_INFO + " WHERE "
                + DBHelper.SCAN_OPTION + " = ? "
                + "AND " + DBHelper.FOREIGN_KEY_SCAN_OPTION_ID + " in ( SELECT +_id FROM "
                + DBHelper.TABLE_PARAMETERS + " WHERE " + DBHelper.SCANNER_NAME + " = ? )",
                new String[]{scanOptionMutualInfo.name(), String.valueOf(strName)});
        // The logged text splices the arguments in for readability; the executed query binds them
        // as parameters.
        Log.i(TAG, "SELECT * FROM "
                + DBHelper.TABLE_MUTUAL_INFO + " WHERE "
                + DBHelper.SCAN_OPTION + " = "
                + scanOptionMutualInfo.name() + " "
                + "AND " + DBHelper.FOREIGN_KEY_SCAN_OPTION_ID + " in ( SELECT +_id FROM "
                + DBHelper.TABLE_PARAMETERS + " WHERE " + DBHelper.SCANNER_NAME + " = " + strName + " )");
        if (cursor != null) {
            deviceParameterModel = new DeviceParameterModel();
            try {
                while (cursor.moveToNext()) {
                    String scan_option = null;
                    String item_value = null;
                    String item_alias = null;
                    // Columns 2 to 4 of Device_Mutual_Info are scan_option, item_value and
                    // item_alias; _id and scan_option_id at 0 and 1 are not read.
                    for (int i = 2; i < cursor.getColumnCount(); i++) {
                        switch (i) {
                            case 2: // scan_option
                                scan_option = cursor.getString(i);
                                break;
                            case 3: // item_value
                                item_value = cursor.getString(i);
                                break;
                            case 4: // item_alias
                                item_alias = cursor.getString(i);
                                break;
                        }
                    }
                    Log.v(TAG, "Mutual scan_option = " + scan_option + " ,value = " + item_value + " ,alias = " + item_alias);
                    deviceParameterModel.addDeviceParameter(scan_option, item_value, item_alias);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } else
            deviceParameterModel = null;
        return deviceParameterModel;
    }

    /**
     * Same lookup as getDeviceInformation but over Parameters, so an unknown name gives an empty
     * model and only a read failure gives null.
     */
    public DeviceParameterModel getDeviceParams(String name) {
        int nModelID = getModelID(name);
        DeviceParameterModel model = new DeviceParameterModel();
        Cursor cursor = database.rawQuery("SELECT * FROM "
                + DBHelper.TABLE_PARAMETERS + " WHERE "
                + DBHelper.FOREIGN_KEY_SCANNER_ID + " = "
                + nModelID, null);

        try {
            while (cursor.moveToNext()) {
                // Indexes 2, 3 and 4 are scan_option, item_value and item_alias in the Parameters
                // column order.
                model.addDeviceParameter(cursor.getString(2), cursor.getString(3), cursor.getString(4));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return model;
    }

    /**
     * True when any scanner has a Parameters row whose option name starts with strScanOpion and
     * whose item value equals strValue. LIKE with the appended % is a prefix match and, in SQLite,
     * ASCII case-insensitive, so 'res' matches 'Resolution'.
     */
    public boolean isSupportParams(String strScanOpion, String strValue) {
        Cursor cursor = database.rawQuery("SELECT * FROM "
                + DBHelper.TABLE_PARAMETERS + " WHERE "
                + DBHelper.SCAN_OPTION + " like ?"
                + " AND " + DBHelper.SCAN_OPTION_ITEM_VALUE + " is ?", new String[]{strScanOpion + "%", strValue});
        boolean bScanResult = cursor.moveToFirst();
        cursor.close();
        return bScanResult;
    }

    /**
     * Returns the aliases of this scanner's Parameters rows that own a mutual-info row with the
     * given option name and value.
     */
    public ArrayList<String> getMutualInfoParams(String scanOptionName, String scanOptionValue, String scannerName) {
        // An unknown scanner gives -1, which matches no scanner_id, so the list comes back empty.
        int deviceID = getModelID(scannerName);
        ArrayList<String> paramVale = new ArrayList<String>();
        Cursor cursor = database.rawQuery("SELECT item_alias FROM " + DBHelper.TABLE_PARAMETERS
                + " WHERE " + DBHelper.FOREIGN_KEY_SCANNER_ID + " =? "
                + " AND " + DBHelper.COLUMN_ID + " in ( SELECT " + DBHelper.FOREIGN_KEY_SCAN_OPTION_ID + " FROM " + DBHelper.TABLE_MUTUAL_INFO
                + " WHERE " + DBHelper.SCAN_OPTION + " = ?"
                + " AND " + DBHelper.SCAN_OPTION_ITEM_VALUE + " = ?)", new String[]{deviceID + "", scanOptionName, scanOptionValue});
        while (cursor.moveToNext()) {
            paramVale.add(cursor.getString(0));
            Log.i(TAG, "getMutualInfoParams = " + cursor.getString(0));
        }
        cursor.close();
        return paramVale;
    }

    /**
     * Same as getMutualInfoParams but matches the mutual-info alias instead of the value and spans
     * every scanner.
     */
    public ArrayList<String> getMutualInfoParamsByScanOption(String strScanOption, String strScanOptionAlias) {
        ArrayList<String> paramVale = new ArrayList<String>();
        Cursor cursor = database.rawQuery("SELECT item_alias FROM " + DBHelper.TABLE_PARAMETERS
                + " WHERE " + DBHelper.COLUMN_ID + " in ( SELECT " + DBHelper.FOREIGN_KEY_SCAN_OPTION_ID + " FROM " + DBHelper.TABLE_MUTUAL_INFO
                + " WHERE " + DBHelper.SCAN_OPTION + " = ?"
                + " AND " + DBHelper.SCAN_OPTION_ITEM_ALIAS + " = ?)", new String[]{strScanOption, strScanOptionAlias});
        while (cursor.moveToNext()) {
            paramVale.add(cursor.getString(0));
            Log.i(TAG, "getMutualInfoParams = " + cursor.getString(0));
        }
        cursor.close();
        return paramVale;
    }

    /**
     * Returns true only when getMutualInfoParamsByScanOption finds no aliases for this option and
     * alias.
     */
    public boolean isScanOptionHasMutualInfo(String strScanOption, String strScanOptionAlias) {
        ArrayList<String> paramVale = getMutualInfoParamsByScanOption(strScanOption, strScanOptionAlias);
        return (paramVale.size() == 0);
    }

    /**
     * Collects item values of all options whose name starts with scanOptionName, across every
     * scanner, keeping each value once in first-seen order; rows 300, 600, 300 give [300, 600].
     */
    public ArrayList<String> getScanOptionParams(String scanOptionName) {
        ArrayList<String> paramVale = new ArrayList<String>();
        Cursor cursor = database.rawQuery("SELECT item_value FROM " + DBHelper.TABLE_PARAMETERS
                + " WHERE " + DBHelper.SCAN_OPTION + " like ?", new String[]{scanOptionName + "%"});
        while (cursor.moveToNext()) {
            if (!paramVale.contains(cursor.getString(0))) {
                paramVale.add(cursor.getString(0));
                Log.i(TAG, "getScanOptionParams = " + cursor.getString(0));
            }
        }
        cursor.close();
        return paramVale;
    }

    /**
     * Empties each table before the table it references, ending with Scanners; pdf_page rows are
     * kept.
     */
    public void deleteAllTables() {
        try {
            database.delete(DBHelper.TABLE_DEVICE_INFORMATION, null, null);
            database.delete(DBHelper.TABLE_MUTUAL_INFO, null, null);
            database.delete(DBHelper.TABLE_PARAMETERS, null, null);
            database.delete(DBHelper.TABLE_SCANNERS, null, null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public HashMap<String, Integer> getAllPage() {
        HashMap<String, Integer> pageList = new HashMap<String, Integer>();
        return pageList;
    }

    /**
     * Returns the page of the last row the cursor yields for this file name, or -1 when the name
     * has no row.
     */
    public int getFilePage(String strFileName) {
        Cursor cursor;
        int nPage = -1;
        Log.i(TAG, "getFilePage " + strFileName);
        cursor = database.rawQuery("SELECT " + DBHelper.PAGE + " FROM "
                + DBHelper.TABLE_PDF_PAGE + " WHERE "
                + DBHelper.FILE_NAME + " =?"
                ,new String[]{strFileName});
        while (cursor.moveToNext()) {
            nPage = cursor.getInt(0);
            Log.i(TAG, "getFilePage = " + nPage);
        }
        cursor.close();
        return nPage;
    }

    /**
     * Adds a new row on each call without replacing earlier rows for the same file, so getFilePage
     * may find several rows for one name.
     */
    public void setPage(String strFileName, int nPage) {
        Log.i(TAG, "setPage " + strFileName);
        ContentValues values = new ContentValues();
        values.put(DBHelper.PAGE, nPage);
        values.put(DBHelper.FILE_NAME, strFileName);
        database.insert(DBHelper.TABLE_PDF_PAGE, null, values);
    }

    /**
     * Closes the DBHelper and with it the database opened by open(); open() must run again before
     * further queries.
     */
    public void close(){
        Log.i(TAG, "close");
        dbHelper.close();
    }
}
