/*
 * Runs the recovery scan screen. onCreate reads the chosen mode (0 contacts, 1 SMS, 2 photos) from
 * shared preferences, works out the photo target's size in 512-byte sectors, and starts RunThread
 * unless getLastNonConfigurationInstance supplies one. RunThread starts a ScanThread and polls it
 * in a loop: in mode 2 it takes the progress and sector number from Exec, and in the other modes
 * it counts passes. Each pass is pushed to the text views. The loop ends when the scan sets bcheck
 * or when the task is cancelled from a stop dialog or onDestroy. Depending on mode and on how it
 * ended, it stores the photo count under NumPic and opens PhotoPreview or Preview.
 */
package com.brilarex.stellarandroidrecovery;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.exec.Exec;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Scanner;

public class Process extends Activity {
	/**
	 * mode picks what is scanned; mode1 picks which storage a photo scan measures.
	 */
	int mode = 0, mode1 = 0;
	/**
	 * Set true only by the Yes button of Dialogclass's stop dialog, and read by RunThread's cancel
	 * branch to decide whether to show results.
	 */
	Boolean bBack = false;
	TextView TV, Progress, tProgress;
	ProgressBar PB;
	Button btnClose;
	long longsectornum = 0, memorySize;
	Dialog MsgDlg = null;
	ProgressDialog pDialog, ProDlg;
	public static final String Total_Pic = "NumPic";
	Intent IN2;
	/**
	 * Target size in 512-byte sectors, shown as the "of" figure. It is 0 unless mode is 2 with a
	 * usable mode1.
	 */
	long totalsector = 0;
	int procount = 0;
	/**
	 * Static, so the value outlives this activity. In mode 2 it holds the photos found; in modes 0
	 * and 1 it holds the number of polling passes.
	 */
	static long intprocount = 0;
	PowerManager pm; 
	PowerManager.WakeLock wl;
	int itempvar = 0;
	String pathDir;
	/**
	 * Set by the back-key Yes button so that later progress updates and the photo result in
	 * onPostExecute are ignored.
	 */
	boolean checkstop = false;
	RunThread RT;
	long prvCount=0;
	int countThread=0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s1);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		TV = (TextView) findViewById(R.id.scantext);
		btnClose = (Button) findViewById(R.id.BtnProCan);
		Progress = (TextView) findViewById(R.id.procounttxt);
		tProgress = (TextView) findViewById(R.id.sectorcounttxt);
		PB = (ProgressBar) findViewById(R.id.progressBar);
		IN2 = new Intent(Process.this, PhotoPreview.class);
		String sdCardDirectory = Environment.getExternalStorageDirectory().getPath();
		// Null when neither vold file exists or it holds no sdcard entry; it is only used when
		// mode1 is 6.
		String ExtSDcardPath = getExternalSDcardDirectory();
		btnClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				btnClose.setEnabled(false);
				Dialogclass dlk = new Dialogclass();
				 
				// The task's background step is empty, so this only shows a short progress dialog
				// and then the stop dialog on the main thread.
				dlk.execute((Void[]) null);

			}
		});
		
		
		
		
		SharedPreferences settings = getSharedPreferences("recoverymode", Context.MODE_PRIVATE);
		mode = settings.getInt("recoverymode", 0);
		memorySize = getTotalInternalMemorySize();
		if (mode == 0) {
			TV.setText("Scanning Deleted Contacts");
			PB.setBackgroundResource(R.drawable.scane2); 	
		}
		else if(mode==1) {
			TV.setText("Scanning Deleted SMS");
			PB.setBackgroundResource(R.drawable.scane1); 			
		}
		else if (mode == 2) {
			SharedPreferences settings1 = getSharedPreferences("recoverymode1",Context.MODE_PRIVATE);
			mode1 = settings1.getInt("recoverymode1", 0);
			SharedPreferences settings2 = getSharedPreferences("recoverymode2",Context.MODE_PRIVATE);
			pathDir = settings2.getString("recoverymode2", null);
		    // mode1 2 reads the primary external storage and 6 reads the path parsed from the vold
		    // file; any other value, or 6 without that path, leaves totalsector at 0.
		    if (mode1 == 2) {
				StatFs stat = new StatFs(sdCardDirectory);
				// The casts make the product long so large cards do not overflow int; for example
				// 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes, or 8,000,000 sectors.
				totalsector = ((long) stat.getBlockCount() * (long) stat.getBlockSize()) / 512;
			}
			else if (mode1 == 6 && ExtSDcardPath != null) {
				StatFs stat = new StatFs(ExtSDcardPath);
				totalsector = ((long) stat.getBlockCount() * (long) stat.getBlockSize()) / 512;
			}
		}
		itempvar = 0;
		
		RT = (RunThread) getLastNonConfigurationInstance();
		if (RT == null) {
			RT = new RunThread();
			RT.execute("Hello");
		}

	}
	
  public boolean onKeyDown(int keyCode, KeyEvent event) 
  {
      // Back opens a stop dialog instead of leaving; returning true keeps the activity from
      // finishing on the key press.
      if (keyCode == KeyEvent.KEYCODE_BACK) 
          {
        	 Toast.makeText(this.getApplicationContext(), "Please wait",
        		      Toast.LENGTH_LONG).show();
        	 MsgDlg = new Dialog(this); //Showing a different layout in dialog box
   			 MsgDlg.setContentView(R.layout.s4);
   			 MsgDlg.setCancelable(false);
   			 
   			final TextView TVMsg = (TextView) MsgDlg.findViewById(R.id.textView1);
   			TVMsg.setText("Stop running process?"); 
   			
   			Button BtnMsg = (Button) MsgDlg.findViewById(R.id.BtnMsgOK);
   			final Button BtnNo = (Button) MsgDlg.findViewById(R.id.BtnMsgNO);
   			final Button BtnYes = (Button) MsgDlg.findViewById(R.id.BtnMsgYes);
   			BtnMsg.setVisibility(View.GONE);
   			BtnNo.setOnClickListener(new OnClickListener() {
   			      public void onClick(View v) {
   			       	MsgDlg.dismiss();
   			     	 BtnNo.setEnabled(false);
   			     	btnClose.setEnabled(true);
   			      }
   			});
   			
   			BtnYes.setOnClickListener(new OnClickListener() {
   			      public void onClick(View v) {
   			    	 BtnYes.setEnabled(false);
   			    	 // Set before the cancel so progress text stops at once; bBack stays false, so
   			    	 // RunThread shows no preview and this path returns to MainActivity with
   			    	 // CLEAR_TOP.
   			    	 checkstop = true;
   	                 TVMsg.setText("Please wait"); 
   	                 final Exec objexec = new Exec();
   	                 objexec.setStopscanning(true);
   					 objexec.DeleteLink();
   	                final ProgressDialog ProDlg1 = new ProgressDialog(Process.this);
   		  			ProDlg1.setMessage("Please Wait");
   		  			ProDlg1.show();
   	                 // Cancelling with interruption also wakes the polling loop from its sleep.
   	                 RT.cancel(true);
   	                 Intent IN = new Intent(Process.this, MainActivity.class);
					 IN.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					 startActivity(IN);
   	                 finish();
   	                 ProDlg1.dismiss();
   			      }
   			});
   			MsgDlg.show();//showing dialog box
   			return true;
          }
      return super.onKeyDown(keyCode, event);
 }
	/**
	 * Total bytes of the data partition, multiplied in long.
	 */
	public static long getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	private class RunThread extends AsyncTask<String, String, Boolean> {
		/**
		 * Shares state with the poller through its fields: mode, size and filepath go in, while
		 * bcheck and count come back.
		 */
		ScanThread ObjScan = new ScanThread();

		@Override
		protected Boolean doInBackground(String... params) {
			ObjScan.mode = mode;
			memorySize = 0;
			ObjScan.size = memorySize;
			ObjScan.filepath = pathDir;
			ObjScan.start();
			countThread = 0;
			// Leaves only through a cancel or when the scan reports done through bcheck.
			while (true) {
				
				if (isCancelled()) {
					// bBack is set only by the stop dialog's Yes button; a cancel coming from
					// onDestroy or the back key only stops the scan, without saving the photo count
					// or opening a preview.
					if (mode == 2 && bBack) {
						SharedPreferences Setting = getSharedPreferences(
								Total_Pic, Context.MODE_PRIVATE);

						SharedPreferences.Editor edit = Setting.edit();
						Exec objexec = new Exec();
						objexec.getProgress();
						objexec.setStopscanning(true);
						// On this stop path the saved count is Exec's progress, whereas a normal
						// finish saves ObjScan.count.
						edit.putInt(Total_Pic, objexec.getProgress());
						edit.commit();

						Intent IN = new Intent(Process.this,
								PhotoPreview.class);
						startActivity(IN);
						finish();
					}

					else if (mode == 2) {
						Exec objexec = new Exec();
						objexec.setStopscanning(true);
					}

					else if (mode == 1) {
						Exec objexec = new Exec();

						ObjScan.stop();
						objexec.SMSSTOP();
					}

					else if (mode == 0) {
						Exec objexec = new Exec();
						ObjScan.stop();
						objexec.STOP();
					}
					// Stopped from the stop dialog, the contacts or SMS found so far are shown.
					if (bBack && mode != 2) {
						startActivity(new Intent(Process.this, Preview.class));
						finish();
					}
					// After a cancel, AsyncTask calls onCancelled instead of onPostExecute, so the
					// result handling below does not run.
					ObjScan.bcheck = false;
					break;

				} else {
					// Read before the counters, so that the last pass publishes the final count.
					boolean done = ObjScan.bcheck;
					countThread++;
					if (mode == 2) {
						Exec objexec = new Exec();
						intprocount = 0;
						longsectornum = 0;
						// Replaced on each pass rather than added to, so the display always shows
						// Exec's latest totals.
						intprocount = objexec.getProgress();
						longsectornum = objexec.getSectorNum();

					} else {
						intprocount += 1;
					}

					publishProgress(Long.toString(intprocount),
							Long.toString(longsectornum));
					
					if (done) {					

						break;
					}
					// A short pause between passes, so that the progress published does not
					// flood the main thread's queue; a cancel wakes it.
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}
			}
			return ObjScan.bcheck;

		}

		@Override
		protected void onProgressUpdate(String... probar) {
			if(checkstop==false)
			{
			 String data = null, data1 = null;
			String sTemp = probar[1];
			String strtotalsector = Long.toString(totalsector);
			if (mode == 2) {

				// In modes 0 and 1, data1 stays null, which leaves the sector line blank.
				data = " " + probar[0] + " Photo's "+"Found...";
			    // For example, sector 1200 of an 8,000,000-sector card reads "Reading sector 1200
			    // of 8000000"; when totalsector is 0 it reads "of 0".
			    data1 = "Reading sector " + sTemp + " of " + strtotalsector;

			} else if (mode == 1) {

				data = "Reading SMS...";
			} else if (mode == 0) {
				data = "Reading Contacts...";
			}
			Progress.setText(data);
			tProgress.setText(data1);
			}
			
		}

		@Override
		protected void onPostExecute(Boolean Result) {
			 
			// Result is the scan's bcheck; the photo count saved here comes from ObjScan.count.
			if (mode == 2 && Result && checkstop==false) {

				SharedPreferences Setting = getSharedPreferences(Total_Pic,
						Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = Setting.edit();

				edit.putInt(Total_Pic, ObjScan.count);
				edit.commit();
				Intent IN = new Intent(Process.this, PhotoPreview.class);
				startActivity(IN);
				finish();

			} else if (mode == 0 || mode == 1) {
				 
				Intent IN = new Intent(Process.this, Preview.class);
				startActivity(IN);
				finish();

			}

		}

	}

	@Override
	public void onDestroy() {
		// bBack is false on this path, so the cancel branch only stops the scan, with no count
		// saved and no screen opened.
		RT.cancel(true);
		super.onDestroy();
	}

	 /**
	  * Looks for the sdcard mount point. It tries vold.fstab first (checkVer true) and then
	  * vold.conf, and returns null if neither opens.
	  */
	 public static String getExternalSDcardDirectory() 
	 {
	        String sdcardpathDir = null;
	        FileReader file1 = null;
	        boolean checkVer = true;
	        try 
	        {
	            file1 = new FileReader("/etc/vold.fstab");
	        } catch (FileNotFoundException e1) 
	        {
	            try 
	            {
	                file1 = new FileReader("/etc/vold.conf");
	                checkVer = false;
	            } catch (FileNotFoundException e) 
	            {
	                e.printStackTrace();
	            }
	            e1.printStackTrace();
	        }

	        // Neither mount table exists
	        if (file1 == null) {
	            return null;
	        }

	        BufferedReader buff = new BufferedReader(file1);


	        // Scanner splits on whitespace, so line breaks make no difference to which tokens are
	        // matched.
	        Scanner scan = new Scanner(file1);
	        while (scan.hasNext()) {
	            String ll = scan.next();
	            if (checkVer) {
	                if (ll.equalsIgnoreCase("dev_mount")) {
	                    // In the fstab form "dev_mount sdcard X", the token after sdcard, X, is
	                    // returned. If the second token is not sdcard, it is consumed and the
	                    // search goes on.
	                    if (scan.next().equalsIgnoreCase("sdcard")) {
	                        sdcardpathDir = scan.next();
	                        break;
	                    }
	                }
	            } else {
	                if (ll.equalsIgnoreCase("volume_sdcard")) {
	                    boolean ch = true;
	                    // In the conf form, tokens after volume_sdcard are skipped until
	                    // mount_point, and the token after it is returned. If the file ends first,
	                    // next() throws NoSuchElementException.
	                    while (ch) {
	                        if (scan.next().equalsIgnoreCase("mount_point")) {
	                            sdcardpathDir = scan.next();
	                            ch = false;
	                        }
	                    }
	                    break;
	                }
	            }
	        }
	        try 
	        {
	            buff.close();
	            file1.close();
	            scan.close();
	        } catch (IOException e) 
	        {
	            e.printStackTrace();
	        }
	        return sdcardpathDir;
	    }
	 
	/**
	 * Stop dialog for the Close button. Yes marks bBack and cancels RT, so RunThread's cancel
	 * branch shows the results found so far.
	 */
	private class Dialogclass extends AsyncTask<Void, Void, Void> {

		TextView TVMsg;
		Button BtnNo, BtnYes;

		@Override
		protected void onPreExecute() {
			ProDlg = new ProgressDialog(Process.this);
			ProDlg.setMessage("Please Wait");
			ProDlg.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {

			ProDlg.dismiss();
			MsgDlg = new Dialog(Process.this); // Showing a different layout in
												// dialog box
			MsgDlg.setContentView(R.layout.s4);
			MsgDlg.setCancelable(false);

			TVMsg = (TextView) MsgDlg.findViewById(R.id.textView1);
			TVMsg.setText("Stop running process?");

			Button BtnMsg = (Button) MsgDlg.findViewById(R.id.BtnMsgOK);
			BtnNo = (Button) MsgDlg.findViewById(R.id.BtnMsgNO);
			BtnYes = (Button) MsgDlg.findViewById(R.id.BtnMsgYes);
			BtnMsg.setVisibility(View.GONE);
			BtnNo.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					MsgDlg.dismiss();
					BtnNo.setEnabled(false);
					// The Close button was disabled when tapped; No enables it again so the dialog
					// can be reopened.
					btnClose.setEnabled(true);
				}
			});

			BtnYes.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					BtnYes.setEnabled(false);
					TVMsg.setText("Please wait");
					intprocount = 0;
					// Set before the cancel, because the polling loop reads bBack right after it
					// sees isCancelled.
					bBack = true;
					RT.cancel(true);
					MsgDlg.dismiss();
				}
			});

			MsgDlg.show();// showing dialog box

		}
	}
	/**
	 * Stop dialog whose Yes button saves Exec's progress as the photo count and opens PhotoPreview
	 * from the click itself, rather than through RunThread's cancel branch.
	 */
	private class Dialogclass1 extends AsyncTask<Void, Void, Void> {

		ProgressDialog ProDlg1;
		TextView TVMsg;

		@Override
		protected void onPreExecute() {
			ProDlg1 = new ProgressDialog(Process.this);
			ProDlg1.setMessage("Please Wait");
			ProDlg1.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {

			ProDlg1.dismiss();
			final Dialog MsgDlg = new Dialog(Process.this); // Showing a
															// different layout
															// in dialog box
			MsgDlg.setContentView(R.layout.s4);
			MsgDlg.setCancelable(false);

			TVMsg = (TextView) MsgDlg.findViewById(R.id.textView1);
			TVMsg.setText("Stop running process?");

			Button BtnMsg = (Button) MsgDlg.findViewById(R.id.BtnMsgOK);
			Button BtnNo = (Button) MsgDlg.findViewById(R.id.BtnMsgNO);
			Button BtnYes = (Button) MsgDlg.findViewById(R.id.BtnMsgYes);
			BtnMsg.setVisibility(View.GONE);
			BtnNo.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					MsgDlg.dismiss();
				}
			});

			BtnYes.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Reset before the cancel so the static count does not carry over into a later
					// scan.
					intprocount = 0;

					RT.cancel(true);
					MsgDlg.dismiss();
					SharedPreferences Setting = getSharedPreferences(
							Total_Pic, Context.MODE_PRIVATE);

					SharedPreferences.Editor edit = Setting.edit();
					Exec objexec = new Exec();
					objexec.getProgress();
					edit.putInt(Total_Pic, objexec.getProgress());
					edit.commit();
					objexec.setStopscanning(true);

					Intent IN = new Intent(Process.this, PhotoPreview.class);
					startActivity(IN);
					finish();
				}
			});

			MsgDlg.show();// showing dialog box

		}
	}

}
