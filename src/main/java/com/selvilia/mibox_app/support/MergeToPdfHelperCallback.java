package com.selvilia.mibox_app.support;

/**
 * Callback for the result of merging images into a PDF file
 */
public class MergeToPdfHelperCallback {
    public void onFinish(String filePath) {
    }

    public void onFailure(String message) {
    }
}
