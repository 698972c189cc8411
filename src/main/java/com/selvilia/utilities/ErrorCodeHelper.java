/*
 * Turns a 10-character error code string into readable text from the error_code.json asset. The
 * constructor loads the asset at once with Gson into an array of groups, each holding a Group name
 * and a string-to-text map. QueryErrorText picks a group by position and a text by key, passes the
 * text to Utils.appendLog, and returns it.
 */
package com.selvilia.utilities;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.selvilia.mibox_app.Utils;
import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class ErrorCodeHelper {
    private static String TAG = "ErrorCodeHelper";
    private ErrorCodeStruct[] errorCodes;
    private Context mContext;
    private String strErrorCode;

    public ErrorCodeHelper(Context contxt) {
        this.mContext = contxt;
        loadJsonFile();
    }
    /**
     * An IO failure is only printed and leaves errorCodes null. Every later QueryErrorText call
     * then fails and returns the unknown-code text.
     */
    public void loadJsonFile() {
        InputStream ims = null;
        try {
            Gson gson = new Gson();

            AssetManager am = mContext.getAssets();
            ims = am.open("error_code.json");
            InputStreamReader reader = new InputStreamReader(ims);

            errorCodes = gson.fromJson(reader, ErrorCodeStruct[].class);
            Log.i(TAG, reader.toString() + "  collections = " + errorCodes.length + errorCodes[0].getGroup());

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(ims); // the reader holds nothing more than this stream
        }
    }
    public String QueryErrorText(String strErrorCode) {
        try {
            if (strErrorCode.length() == 10) {
                Log.i(
                    TAG,
                    "Byte 4 = " + strErrorCode.substring(2, 4)
                    + " Byte 3 = " + strErrorCode.substring(4, 6)
                    + " Group = " + strErrorCode.substring(8, 10)
                );
                // Characters 8-9 are parsed as a decimal array index, not matched against Group,
                // and characters 2-5 form the key. For "XX1a2bYY03" the key "1A2B" is looked up in
                // entry 3, and characters 0-1 and 6-7 are ignored.
                String strErrText = errorCodes[Integer.parseInt(strErrorCode.substring(8, 10))].getErrorText(strErrorCode.substring(2, 4) + strErrorCode.substring(4, 6));
                Utils.appendLog(strErrText, mContext);
                return strErrText;
            } else {
                return "App Error";
            }
        } catch (Exception e) {
            e.printStackTrace();

            // A null code, a non-numeric or out-of-range group, or unloaded data all end here, and
            // the returned text embeds the given code.
            return "Uknow error code(" + strErrorCode + ")";
        }
    }

    class ErrorCollections {
        ArrayList<ErrorCodeStruct> collection;
    }
    class ErrorCodeStruct {
        private String Group;

        public String getGroup() {
            return Group;
        }

        public void setGroup(String group) {
            Group = group;
        }

        private Map<String, String> ErrorCodeDictionary;
        public String getErrorText(String strErrorCode) {
            Log.i(TAG, strErrorCode);
            // Only the query is upper-cased, so the JSON keys must be upper case to match. A
            // missing key yields null, which QueryErrorText returns as is.
            return ErrorCodeDictionary.get(strErrorCode.toUpperCase());
        }

        @Override
        public String toString() {
            return Group;
        }
    }

}
