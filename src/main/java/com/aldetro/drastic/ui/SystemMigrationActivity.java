/*
 * Copies the emulator's system folder to a DraStic folder on external storage, optionally deleting
 * the original, and shows progress while it runs. onCreate builds the views and a Handler, then
 * asks whether to delete the source. Both answers start a background thread that totals the folder
 * size, copies file by file, and posts file names and percentages to the UI through the Handler.
 * Only after a successful copy does it point the system path at the new folder and save the
 * settings. The activity finishes when the thread ends.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import com.aldetro.drastic.data.EmuSettings;
import nds.tszyjddgj.R;

public class SystemMigrationActivity extends Activity {
	
	private TextView statusText;
	private ProgressBar progressBar;
	private Handler handler;
	/**
	 * Set and updated only on the worker thread; the UI sees them only through percentages
	 * captured before each post.
	 */
	private long totalBytes;
	private long copiedBytes;
	
	private void showConfirmDialog() {
    	AlertDialog.Builder b = new AlertDialog.Builder(this);
    	// Captured when the dialog is built, so both buttons migrate the same source.
    	final String sourcePath = EmuSettings.systemPath;
    	final String destinationPath = Environment.getExternalStorageDirectory() + "/DraStic";
    	// Not cancelable, so one of the two buttons must be chosen; both copy, and only Yes also
    	// deletes the source.
    	b.setMessage(getResources().getString(R.string.str_menu_delsysfolder)).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int id) {
    				migrateSystemFolder(sourcePath, destinationPath, true);
    				dialog.cancel();
    			}
    		}).setNegativeButton("No", new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int id) {
    				migrateSystemFolder(sourcePath, destinationPath, false);
    				dialog.cancel();
                }
             });
    	b.create().show();
	}
	
	private void migrateSystemFolder(final String sourcePath, final String destinationPath, final boolean delete) {
		Thread t;
		
		final String successMsg = getResources().getString(R.string.str_cpy_success);
		final String failMsg = getResources().getString(R.string.str_cpy_fail);
		
		t = new Thread(new Runnable() {
			@Override
			public void run() {
				File source, destination;
				
				source = new File(sourcePath);
				destination = new File(destinationPath);
				// Computed before copying so each file's percentage has a fixed denominator.
				totalBytes = calculateFolderSize(source);
				copiedBytes = 0;
				
				if(copyFolderContents(source, destination)) {
					showToast(successMsg);
					if(delete) {
						//delete source folder
						handler.post(new Runnable() {
							@Override
							public void run() {
								TextView tw = (TextView)findViewById(R.id.tw_migratemsg);
								tw.setText(getResources().getString(R.string.str_sys_deletesysfolder));
								progressBar.setProgress(0);
							}
						});

						// Reset so the delete pass reuses the same counter and shows its own
						// progress from 0.
						copiedBytes = 0;
						deleteFolderContents(source);
					}
					// Reached only when every file copied; on failure the old path is kept.
					EmuSettings.systemPath = destination.getAbsolutePath();
					EmuSettings.saveSettings(getApplicationContext());
				}
				else { //FAIL!
					showToast(failMsg);
				}
				
				// Called from the worker thread on both success and failure.
				finish();
			}
			
		});
		
		t.start();
		
	}
	
	private boolean deleteFolderContents(File folder) {
		boolean result = true;
		File[] files = folder.listFiles();
		// Recurses before deleting, so a directory is emptied before its own delete call.
		for(File f : files) {
			if(f.isDirectory()) 
				result &= deleteFolderContents(f);
			else {
				final String fileName = f.getName();
				// Taken before adding this file's size, so it shows progress up to the start of
				// the file: with 400 total and 100 done, a 300-byte file posts 25.
				final int percent = (int)((copiedBytes*100)/totalBytes);
				handler.post(new Runnable() {
					@Override
					public void run() {
						statusText.setText(fileName);
						progressBar.setProgress(percent);
					}
				});
				
				copiedBytes += f.length();
			}
			
			// A directory can only be deleted once it is empty, which the recursion above ensures.
			result &= f.delete();
		}
		return result;
	}
	
	/**
	 * Stops at the first failed file or subfolder; a folder that cannot be listed fails. A
	 * destination folder is created only when a file goes into it, so subfolders holding no files
	 * are not recreated.
	 */
	private final boolean copyFolderContents(File src, File dest) {
		boolean result = true;
		File[] files = src.listFiles();
		// A folder that cannot be listed makes the whole copy fail.
		if(files == null) return false;
		for(final File f : files) {
			if(f.isDirectory()) {
				result &= copyFolderContents(f, new File(dest.getAbsolutePath()+"/"+f.getName()));
			}
			else {
				//Check if the destination folder exists
				if(!dest.exists()) {
					dest.mkdirs();
				}
				
				final String fileName = f.getName();
				// Same before-the-file percentage as in the delete pass.
				final int percent = (int)((copiedBytes*100)/totalBytes);
				handler.post(new Runnable() {
					@Override
					public void run() {
						statusText.setText(fileName);
						progressBar.setProgress(percent);
					}
				});
				
				// Any failed copy turns result false, and the check below stops the loop.
				result &= DeviceUtil.copyFile(f, new File(dest.getAbsolutePath()+"/"+f.getName()));
				copiedBytes += f.length();
			}
			if(!result) break;
		}
		return result;
	}
	
	private final long calculateFolderSize(File folder) {
		long size = 0;
		
		File[] files = folder.listFiles();
		// A folder that cannot be listed counts as zero bytes.
		if(files == null) return size;
		for(File f : files) {
			if(f.isDirectory())
				size += calculateFolderSize(f);
			else
				size += f.length();
		}
		
		return size;
	}

	
	/**
	 * Called from the worker thread, so the toast is moved onto the UI thread.
	 */
	public void showToast(final String msg) {
		runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	        }
	    });
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		setContentView(R.layout.migrationactivity);
       
		TextView tw = (TextView)findViewById(R.id.tw_migratemsg);
        tw.setTypeface(FontHelper.getTypeface(getApplicationContext()));
        tw.setText(getResources().getString(R.string.str_sys_copyingsysfolder));
        
        statusText = (TextView)findViewById(R.id.tw_migratestatus);
        statusText.setTypeface(FontHelper.getTypeface(getApplicationContext()));
        
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        
        // Created on the UI thread in onCreate, so runnables posted to it from the worker thread
        // run on the UI thread.
        handler = new Handler();
        
        // Skipped when the activity is recreated with saved state, so the confirm dialog is not
        // shown again.
        if (savedInstanceState == null) {
        	
        	// Without mounted external storage there is nowhere to copy to, so the activity shows
        	// an error and closes.
        	if(android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        		showConfirmDialog();
        	else {
        		showToast(getResources().getString(R.string.str_sys_copyerror));
        		finish();
        	}
       }
	}
}
