/*
 * Turns broadcasts from the network delivery side into user feedback, where each action string
 * picks a toast, a plain notification or a finish notification. The "MSG" extra carries either the
 * text to show or, for FINISH, a path. notifyFinish builds a notification that opens that path in
 * DocuDetailsActivity. It also lists the files under the path, sorts them and publishes the list
 * both as an intent extra and through MainActivity.detailImageList.
 */
package com.selvilia.netdeliver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.selvilia.mibox_app.DocuDetailsActivity;
import com.selvilia.mibox_app.MainActivity;
import com.selvilia.mibox_app.R;
import com.selvilia.mibox_app.model.Item;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class BCReceiver extends BroadcastReceiver{
	/**
	 * Nothing assigns this, so it stays 0, and every notify call here replaces the previous
	 * notification with that id.
	 */
	private static int NOTIFICATIONID;
	private String TAG = "BCReceiver";
	GlobalVariable globalVar = new GlobalVariable();
	public static final String EXTRA_FILE_LIST = "file_list";

    /**
     * Searched by getMIMEType with the lowercased extension, including its dot.
     */
    private final String[][] MIME_MapTable = {
            //{扩展名，MIME类型}
            { ".jpg", "image/jpeg" },
            { ".pdf", "application/pdf" },
            { ".tif", "image/tiff" },
            { ".tiff", "image/tiff" },
            { "", "*/*" }
    };

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction=intent.getAction();
		Bundle bundle=intent.getExtras();
		// For POST, TRANSFER and PROGRESS this is display text; for FINISH it is a file system
		// path.
		String msg=bundle.getString("MSG");
		// Actions are matched exactly, so JOB_TRANSFER and any other action do nothing.
		if(intentAction.equals("com.selvilia.example.netdeliver.BCReceiver.POST")){
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}else if(intentAction.equals("com.selvilia.example.netdeliver.BCReceiver.TRANSFER")){
			showNotification(context,msg);
		}else if(intentAction.equals("com.selvilia.example.netdeliver.BCReceiver.PROGRESS")){
			showNotification(context,msg);
		}else if(intentAction.equals("com.selvilia.example.netdeliver.BCReceiver.FINISH")){
			notifyFinish(context, msg);
		}else if(intentAction.equals("com.selvilia.example.netdeliver.BCReceiver.JOB_TRANSFER")){
			
		}
	}
	
	private void showNotification(Context context,String ticker){
	    
		// The intent names only the package, with no component or action, and request code 0 is
		// used.
		Intent notificationIntent=new Intent();
		notificationIntent.setPackage(context.getPackageName());
		PendingIntent pendingIntent=PendingIntent.getActivity(context, 0, notificationIntent, 0);
		
		NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(context)
			        .setSmallIcon(R.drawable.ic_launcher)
	                .setTicker(ticker)
	                .setWhen(System.currentTimeMillis())
	                .setAutoCancel(true)
	                .setContentIntent(pendingIntent)
			        .setContentTitle(context.getString(R.string.app_name))
			        .setContentText(ticker); // 通知敘述
		final Notification notification=mBuilder.build();
		final NotificationManager manger=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		manger.notify(NOTIFICATIONID, notification);
		
	}
	
	private void notifyFinish(Context context, String msg){

        // msg is used twice: as the file behind the view data, and through getFileList as the
        // directory whose files are listed.
        File mFile = new File(msg);

        Intent it = new Intent(context, DocuDetailsActivity.class);

        Log.i(TAG, msg);

        // getFileList also replaces MainActivity.detailImageList as a side effect.
        it.putParcelableArrayListExtra(EXTRA_FILE_LIST, getFileList(mFile));

        it.setAction(android.content.Intent.ACTION_VIEW);
        it.setDataAndType(Uri.fromFile(mFile), getMIMEType(mFile));

        // NEW_TASK lets the activity start from a notification outside any task, and CLEAR_TOP
        // removes activities stacked above an existing instance.
        it.setFlags(it.FLAG_ACTIVITY_CLEAR_TOP | it.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent=PendingIntent.getActivity(context, 0, it, 0);
		
		NotificationCompat.Builder mBuilder =
		new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.ic_launcher)
		.setTicker("Scan Finish")
        .setWhen(System.currentTimeMillis())
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)
		.setContentTitle(context.getString(R.string.app_name))
		.setContentText("Scan Finish"); // 通知敘述

		final Notification notification=mBuilder.build();
		final NotificationManager manger=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		manger.notify(NOTIFICATIONID, notification);
		
	}

    private String getMIMEType(File f) {
        String type = "*/*";
        String fName = f.getName();
        int dotIndex = fName.lastIndexOf(".");

        if (dotIndex < 0) {
            return type;
        }

        String end = fName.substring(dotIndex, fName.length()).toLowerCase();
        if (end == "") {
            return type;
        }

        for (int i = 0; i < MIME_MapTable.length; i++) {
            if (end.equals(MIME_MapTable[i][0])) {
                type = MIME_MapTable[i][1];
            }
        }
        return type;
    }

    /**
     * Returns an empty list when listFiles gives null, as it does for a path that is not a
     * readable directory, and detailImageList is then left unchanged.
     */
    private ArrayList<Item> getFileList(File parentFile) {
        ArrayList<Item> imageList = new ArrayList<>();
        Log.i(TAG, parentFile.getAbsolutePath());
        imageList.clear();

        // Local file list
        if (parentFile.listFiles() != null) {
            // Check all files
            try {
                // Subdirectories are skipped, so only plain files become items.
                for (File f : parentFile.listFiles()) {
                    Date date = new Date(f.lastModified());
                    String dateString = DateFormat.getDateTimeInstance().format(date);

                    if (!f.isDirectory()) {
                        String fileCaption = f.getName().toLowerCase(Locale.US);
                        // The type code is picked from the end of the lowercased name, so a name
                        // like "x.JPEG" gets the same code as "x.jpg".
                        int fileType = 404; // unknown file type

                        if (fileCaption.endsWith("jpg") || fileCaption.endsWith("jpeg")) {
                            fileType = 12;
                        } else if (fileCaption.endsWith("pdf")) {
                            fileType = 11;
                        } else if (fileCaption.endsWith("tif") || fileCaption.endsWith("tiff")) {
                            fileType = 13;
                        }
                        // The size is shown in whole KB by integer division, so 1500 bytes shows
                        // as "1 KB".
                        imageList.add(new Item(f.getName(), f.length() / 1024 + " KB", dateString, f.getAbsolutePath(), "file_icon", f.lastModified(), fileType));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Collections.sort(imageList, Item.Comparators.NAME_AND_TIME); // by name, as OpenFileFolder
            Log.i(TAG, "image list size from noti = " + imageList.size());

            // Static shared state, read by other parts of the app after this notification is
            // built.
            MainActivity.detailImageList = imageList;
        }

        return imageList;
    }
}
