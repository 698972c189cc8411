package com.selvilia.mibox_app.support;

import java.util.ArrayList;

/**
 * Default callbacks that do nothing; subclasses override only what they need.
 */
public class ExportPdfImageCallback {
	/**
	 * Called when an image fails to be exported.
	 *
	 * @param error Error message describing the failure.
	 */
    public void onFailure(String error) {
        //do nothing
    }

    /**
	 * Called when the export has ended.
	 *
	 * @param fileList Paths of the exported images.
	 */
	public void onFinish(ArrayList<String> fileList) {
		//do nothing
	}
	
	/**
	 * layer is the number of images exported so far, starting at 1.
	 */
	public void onProgressUpdate(int layer) {
		
	}	
}
