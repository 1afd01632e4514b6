/*
 * On API 23 and later, checks the storage-write and audio-record permissions, asks for both when
 * either is missing, and starts SantaActivity once both are granted; earlier releases start it at
 * once. A denial shows dialog 3, whose positive button asks again and whose negative button
 * finishes this activity. The request code 10001 links the request in requestStoragePermissions to
 * the result handling in onRequestPermissionsResult.
 */
package com.caltaro.santavoice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionRequestClass extends Activity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.permission_layout);
		
		//request permission for >=Android6
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			requestStoragePermissions();
		} else { 
			//continue without permission warning
			startMainActivity();
		}
	}

	private void requestStoragePermissions() {
		
		int storagePermissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int audioPermissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
		if  (storagePermissionStatus != PackageManager.PERMISSION_GRANTED 
				|| audioPermissionStatus != PackageManager.PERMISSION_GRANTED) {
			
			// Both are requested even when only one is missing, so the result array holds both, in
			// this order.
			String[] permissionsNeeded = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
			ActivityCompat.requestPermissions(PermissionRequestClass.this, permissionsNeeded, 10001);
		
		} else { //permissions already granted
			startMainActivity();
		}
	
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean allPermissionGranted = false;
		
		switch (requestCode) {
			case 10001: {
				// Checks results by position, matching the order of permissionsNeeded; an empty or
				// one-element array counts as a denial and shows the dialog.
				if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
						                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					allPermissionGranted = true;
				}
			
				if (allPermissionGranted) {
					startMainActivity();
				} else {
					showDialog(3);
				}
				break;
			} 
		}
	}

	public void startMainActivity() {
		Intent santaIntent = new Intent(this, SantaActivity.class);
		// NEW_TASK with CLEAR_TASK starts SantaActivity in a cleared task, so this activity is
		// gone and Back does not return to it.
		santaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(santaIntent);
		
		//finish this activity prior to API 11
		if (android.os.Build.VERSION.SDK_INT < 11) {
			finish();
		}
	}
	
	/**
	 * Dialogs
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null for any id other than 3.
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case 3: //permission error
			builder.setTitle(R.string.permission_title);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.permission_msg);
			builder.setPositiveButton(R.string.permission_again, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Asking again goes through the same check, so if both permissions are granted
					// by then, SantaActivity starts with no request.
					requestStoragePermissions();
				}
			});
			builder.setNegativeButton(R.string.permission_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

}
