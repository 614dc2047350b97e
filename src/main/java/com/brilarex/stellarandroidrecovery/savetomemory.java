/*
 * Copies recovered images from the app's private data directory to a storage location the user
 * picked earlier. onCreate reads the intent extras and three SharedPreferences values, then works
 * out two destination directories: the SD card mount point parsed from the vold configuration, and
 * the primary external storage directory. A button click starts Thread_of_savingprocess. Its
 * doInBackground picks the destination by mode1 and copies either one numbered image or every
 * matching file, publishing a running count after each file. onProgressUpdate and onPostExecute
 * then drive the shared ProgressDialog and a result toast on the UI thread.
 */
package com.brilarex.stellarandroidrecovery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

public class savetomemory extends Activity {
	
	
	/**
	 * These two stored paths are only null-checked to allow or refuse saving; the files are
	 * actually written under ExtSDcardPath or sdCardDirectory.
	 */
	String checkExtSDcardPath=null;
	String checkInternalSDcardPath=null;
	String ExtSDcardPath=null;
	String sdCardDirectory = null;
	/**
	 * Destination selector read from preferences: 2 writes under ExtSDcardPath, 6 writes under
	 * sdCardDirectory, and any other value saves nothing.
	 */
	int mode1=0;
	/**
	 * 1 copies the single image numbered imagecount; any other value copies every matching file in
	 * the data directory.
	 */
	int modecheck = 0;
	int imagecount=0;
	
	/**
	 * Created in onCreate, shown in onPreExecute, updated per file and dismissed in onPostExecute.
	 */
	ProgressDialog plg= null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.savetomemory);
		Button bttn1 = (Button) findViewById(R.id.svtomem);
		Intent INB = getIntent();
		// If the intent has no extras, getExtras() returns null; the exception is caught and both
		// values reset to 0, which selects the copy-all branch.
		try{
		modecheck = INB.getExtras().getInt("checkmode");
		imagecount = INB.getExtras().getInt("imageno");
		}catch(Exception e1)
		{
			modecheck = 0;
			imagecount = 0;
		}
		plg = new ProgressDialog(this);
		ExtSDcardPath = getExternalSDcardDirectory();
		sdCardDirectory = Environment.getExternalStorageDirectory()
                .getPath();
		// Each value lives in its own preferences file under a key with the same name, defaulting
		// to 0 or null when absent.
		SharedPreferences spfr = getSharedPreferences("recoverymode1",MODE_PRIVATE);
		mode1 = spfr.getInt("recoverymode1", 0);
		SharedPreferences spfr1 = getSharedPreferences("recoverymode3",MODE_PRIVATE);
		checkInternalSDcardPath = spfr1.getString("recoverymode3", null);
		SharedPreferences spfr2 = getSharedPreferences("recoverymode4",MODE_PRIVATE);
		checkExtSDcardPath = spfr2.getString("recoverymode4", null);
		
		
		
		bttn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An AsyncTask instance can execute only once, so each click builds a new task.
				Thread_of_savingprocess sveprss = new Thread_of_savingprocess();
				// The cast passes null as the whole varargs array rather than an array holding one
				// null; doInBackground never reads params.
				sveprss.execute((String[]) null);
			}
		});
	}


	// Reads the external SD card mount point from the vold configuration file
	public static String getExternalSDcardDirectory() {
		FileReader file1 = null;
		// True while reading the vold.fstab format, false after falling back to vold.conf, whose
		// layout is parsed differently below.
		boolean checkVer =true; 
		try {
			file1 = new FileReader("/etc/vold.fstab");
		} catch (FileNotFoundException e) {
			try{
			file1 = new FileReader("/etc/vold.conf");
			checkVer = false;
			}catch(FileNotFoundException f)
			{
				f.printStackTrace();
			}
			e.printStackTrace();
		}
		// Neither mount table exists
		if (file1 == null) {
			return null;
		}
		String sdcardpathDir = null;
		BufferedReader buff = new BufferedReader(file1);
		// The Scanner reads file1 directly and splits on whitespace; the BufferedReader is only
		// closed afterwards.
		Scanner scan = new Scanner(file1);
		while (scan.hasNext())
		{
			String ll = scan.next();
			if(checkVer==true)
			{
				// fstab-style lines look like "dev_mount sdcard /mnt/sdcard ...": after
				// "dev_mount" the next token must be the "sdcard" label, and the token after that
				// is returned, here "/mnt/sdcard".
				if(ll.equalsIgnoreCase("dev_mount"))
				{
					if(scan.next().equalsIgnoreCase("sdcard"))
					{
						sdcardpathDir = scan.next();
						break;
					}
				}
			}
			else
			{
				// conf-style blocks start with "volume_sdcard"; tokens are skipped until
				// "mount_point", and the token that follows is the result.
				if(ll.equalsIgnoreCase("volume_sdcard"))
				{
					boolean ch = true;
					while(ch)
					{
						if(scan.next().equalsIgnoreCase("mount_point"))
						{
							sdcardpathDir = scan.next();
							ch =false;
						}
					}
					break;
				}
			}
		}
		try {
			buff.close();
			file1.close();
			scan.close();
		}catch (IOException e) {
			e.printStackTrace();
		}
		return sdcardpathDir;
	}
	
	private class Thread_of_savingprocess extends AsyncTask<String, String, Boolean> {
		@Override
		protected void onPreExecute() {
	        super.onPreExecute();
	        // The title is set only for modes 2 and 6; other modes show the dialog untitled.
	        if(mode1 == 2)
	        plg.setTitle("Saving to Memory Card in progress please wait");
	        else if(mode1==6)
	        {
	        	 plg.setTitle("Saving to Phone Memory in progress please wait");
	        }
	        plg.setCanceledOnTouchOutside(false);
	        plg.setIndeterminate(false);
	        // The bar's maximum is fixed at 9, while the published progress is the number of files
	        // saved so far.
	        plg.setMax(9);
	        plg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        plg.show();
	   }
		@Override
		protected Boolean doInBackground(String... params) {
			// Returns false only when the chosen target's stored path is null, or a photo or its
			// copy cannot be opened, or a write throws.
			// An unknown mode1 falls through to true.
			if(mode1==2)
			{
			if(checkExtSDcardPath!=null)
			{
				 if(modecheck==1)
				 {
					 String imagenostr = Integer.toString(imagecount);
					 // The source name is capitalised "Image<n>.jpeg"; the copy is saved as
					 // lowercase "image<n>.jpeg".
					 File image = new File("/data/data/com.brilarex.stellarandroidrecovery/Image"+imagenostr+".jpeg");
					 ByteArrayOutputStream BAOS = null;
					 InputStream IS = null;
					 try {
						IS = new FileInputStream(image);
						 BAOS = new ByteArrayOutputStream();
					 } catch (FileNotFoundException e) {
						e.printStackTrace();
						return false;
					 }
					 if(IS!=null)
					 try {
						 // The whole file is read one byte at a time into memory and written to
						 // the destination in a single call below.
						 int value = IS.read();
							while(value!=-1)
							{
								BAOS.write(value);
								value= IS.read();
							}
						 IS.close();
					 } catch (IOException e2) {
							e2.printStackTrace();
						 }
					 // The counter is appended after the image number: if image3.jpeg exists,
					 // image31.jpeg is tried next, then image32.jpeg, and so on until a free name
					 // is found.
					 long incrlong = 0;
					 boolean gg = true;
					 String filename =  ExtSDcardPath+"/image"+imagenostr+".jpeg";
					 String tempstring = filename;
					 // Append a counter until a file name that does not exist yet is found
					 while(gg)
					 {
						 incrlong = incrlong + 1;
						 File filecheck = new File(tempstring);
						 	if(filecheck.exists())
						 	{
						 			String strincr = Long.toString(incrlong);
						 			tempstring=ExtSDcardPath+"/image"+imagenostr+strincr+".jpeg";
						 	}
						 	else
						 	{
						 		filename = tempstring;
						 		break;
						 	}
					 }
					 OutputStream OS = null;
					 try {
					 OS = new FileOutputStream(filename);
					 } catch (FileNotFoundException e1) {
							e1.printStackTrace();
							return false;
					 }
					 try {
							OS.write(BAOS.toByteArray());	
					 } catch (IOException e1) {
						try { OS.close(); IS.close(); } catch (IOException e) { }
						return false;
					 }
					 try {
						 OS.close();
						 IS.close();
						 BAOS.close();
					 } catch (IOException e) {
							e.printStackTrace();
					 }
					 // The single-image path always reports a count of 1.
					 String value = Integer.toString(1);
				 	publishProgress(value);
				 }
				 else
				 {
					 File dir = new File("/data/data/com.brilarex.stellarandroidrecovery");
					 // Lists every entry in the app's data directory; non-files and names without
					 // a listed suffix are skipped.
					 File[] files = dir.listFiles();
					 int incr = 0;
				     for (int index = 0; index < files.length; index++) {
				    	 File file = files[index];
				    	 // The suffix match is case-sensitive: lowercase "jpeg" but uppercase
				    	 // "BMP", "TIFF", "GIF" and "PNG".
				    	 if (file.isFile() && ((file.getName().endsWith("jpeg")) || (file.getName().endsWith("BMP")) || (file.getName().endsWith("TIFF")) || (file.getName().endsWith("GIF")) || (file.getName().endsWith("PNG")))) {
				    		 String srcPath = file.getAbsolutePath();
				    		 ByteArrayOutputStream BAOS = null;
							 InputStream IS = null;
							 // Destination names use incr, the position among saved files, not the
							 // source name, and always end in .jpeg whatever the source format.
							 String kk = Integer.toString(incr);
				    		 try {
								IS = new FileInputStream(srcPath);
								BAOS = new ByteArrayOutputStream();
							 } catch (FileNotFoundException e) {
								e.printStackTrace();
							 }
							 // A source that cannot be opened leaves IS null, so its read is
							 // skipped.
							 if(IS!=null)
							 try {
								 int value = IS.read();
									while(value!=-1)
									{
										BAOS.write(value);
										value= IS.read();
									}
								 IS.close();
								 } catch (IOException e2) {
							 		e2.printStackTrace();
								 }
							 long incrlong = 0;
							 boolean gg = true;
							 String filename1 =  ExtSDcardPath+"/image"+kk+".jpeg";
							 String tempstring = filename1;
							 while(gg)
							 {
								 incrlong = incrlong + 1;
								 File filecheck = new File(tempstring);
								 	if(filecheck.exists())
								 	{
							 			String strincr = Long.toString(incrlong);
							 			tempstring=ExtSDcardPath+"/image"+kk+strincr+".jpeg";
								 	}
								 	else
								 	{
								 		filename1 = tempstring;
								 		break;
								 	}
							 }
							 OutputStream OS = null;
							 try {
							 OS = new FileOutputStream(filename1);
							 } catch (FileNotFoundException e1) {
									e1.printStackTrace();
									return false;
							 }
							 try {
									OS.write(BAOS.toByteArray());
							 } catch (IOException e1) {
									e1.printStackTrace();
								// A failed write stops the whole batch and reports failure.
								try { OS.close(); IS.close(); } catch (IOException e) { }
								return false;
							 }
							 try {
								 OS.close();
								 IS.close();
								 BAOS.close();
							 } catch (IOException e) {
									e.printStackTrace();
							 }
							 // incr+1 is the running total of files saved, so the dialog shows 1,
							 // 2, 3 and so on.
							 String value = Integer.toString(incr+1);
							 publishProgress(value);
							 incr = incr + 1;
				    	 }
				     }
					 }
				 }
				 else
				 {
					 return false;
				 }
			}
			else if(mode1 == 6)
			{
			// Mirrors the mode 2 branch step for step, but gates on the stored internal path and
			// writes under sdCardDirectory.
			if(checkInternalSDcardPath!=null)
			{
				 if(modecheck==1)
				 {
					 String imagenostr = Integer.toString(imagecount);
					 File image = new File("/data/data/com.brilarex.stellarandroidrecovery/Image"+imagenostr+".jpeg");
					 ByteArrayOutputStream BAOS = null;
					 InputStream IS = null;
					 try {
						IS = new FileInputStream(image);
						 BAOS = new ByteArrayOutputStream();
					 } catch (FileNotFoundException e) {
						e.printStackTrace();
						return false;
					 }
					 if(IS!=null)
					 try {
						 int value = IS.read();
							while(value!=-1)
							{
								BAOS.write(value);
								value= IS.read();
							}
						 IS.close();
					 } catch (IOException e2) {
							e2.printStackTrace();
						 }
					 long incrlong = 0;
					 boolean gg = true;
					 String filename =  sdCardDirectory+"/image"+imagenostr+".jpeg";
					 String tempstring = filename;
					 while(gg)
					 {
						 incrlong = incrlong + 1;
						 File filecheck = new File(tempstring);
						 	if(filecheck.exists())
						 	{
						 			String strincr = Long.toString(incrlong);
						 			tempstring=sdCardDirectory+"/image"+imagenostr+strincr+".jpeg";
						 	}
						 	else
						 	{
						 		filename = tempstring;
						 		break;
						 	}
					 }
					 OutputStream OS = null;
					 try {
					 OS = new FileOutputStream(filename);
					 } catch (FileNotFoundException e1) {
							e1.printStackTrace();
							return false;
					 }
					 try {
							OS.write(BAOS.toByteArray());	
					 } catch (IOException e1) {
						try { OS.close(); IS.close(); } catch (IOException e) { }
						return false;
					 }
					 try {
						 OS.close();
						 IS.close();
						 BAOS.close();
					 } catch (IOException e) {
							e.printStackTrace();
					 }
					 String value = Integer.toString(1);
				 	publishProgress(value);
				 }
				 else
				 {
					 File dir = new File("/data/data/com.brilarex.stellarandroidrecovery");
					 File[] files = dir.listFiles();
					 int incr = 0;
				     for (int index = 0; index < files.length; index++) {
				    	 File file = files[index];
				    	 if (file.isFile() && ((file.getName().endsWith("jpeg")) || (file.getName().endsWith("BMP")) || (file.getName().endsWith("TIFF")) || (file.getName().endsWith("GIF")) || (file.getName().endsWith("PNG")))) {
				    		 String srcPath = file.getAbsolutePath();
				    		 ByteArrayOutputStream BAOS = null;
							 InputStream IS = null;
							 String kk = Integer.toString(incr);
				    		 try {
								IS = new FileInputStream(srcPath);
								BAOS = new ByteArrayOutputStream();
							 } catch (FileNotFoundException e) {
								e.printStackTrace();
							 }
							 if(IS!=null)
							 try {
								 int value = IS.read();
									while(value!=-1)
									{
										BAOS.write(value);
										value= IS.read();
									}
								 IS.close();
								 } catch (IOException e2) {
							 		e2.printStackTrace();
								 }
							 long incrlong = 0;
							 boolean gg = true;
							 String filename1 =  sdCardDirectory+"/image"+kk+".jpeg";
							 String tempstring = filename1;
							 while(gg)
							 {
								 incrlong = incrlong + 1;
								 File filecheck = new File(tempstring);
								 	if(filecheck.exists())
								 	{
							 			String strincr = Long.toString(incrlong);
							 			tempstring=sdCardDirectory+"/image"+kk+strincr+".jpeg";
								 	}
								 	else
								 	{
								 		filename1 = tempstring;
								 		break;
								 	}
							 }
							 OutputStream OS = null;
							 try {
							 OS = new FileOutputStream(filename1);
							 } catch (FileNotFoundException e1) {
									e1.printStackTrace();
									return false;
							 }
							 try {
									OS.write(BAOS.toByteArray());
							 } catch (IOException e1) {
									e1.printStackTrace();
									try { OS.close(); IS.close(); } catch (IOException e) { }
									return false;
							 }
							 try {
								 OS.close();
								 IS.close();
								 BAOS.close();
							 } catch (IOException e) {
									e.printStackTrace();
							 }
							 
							 String value = Integer.toString(incr+1);
							 publishProgress(value);
							 incr = incr + 1;
				    	 }
				     }
					 }
				 }
				 else
				 {
					 return false;
				 }
			}
		// Reached after a completed copy, or when mode1 is neither 2 nor 6.
		return true;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
	        super.onProgressUpdate(values);
	        // values[0] is the saved count as a decimal string; it is parsed back for the bar and
	        // reused in the title, e.g. "3 files saved".
	        String data = values[0]+" "+"files saved";
	        plg.setProgress(Integer.parseInt(values[0]));
	        plg.setTitle(data);
		}
		@Override
		protected void onPostExecute(Boolean result) 
		{		
			super.onPostExecute(result);
			plg.dismiss();
			// On false, the failure toast matches the mode; for any other mode no toast is shown.
			if(result == true)
			{
				Toast.makeText(getApplicationContext(),"files saved", Toast.LENGTH_SHORT).show();
			}
			else
			{
				if(mode1==2)
				{
					Toast.makeText(getApplicationContext(),"Can't save to Memory Card.May be Memory Card is not present or there is not enough memory", Toast.LENGTH_LONG).show();
				}
				else if(mode1 == 6)
				{
					Toast.makeText(getApplicationContext(),"Can't save to Phone Memory.May be Phone Memory is not present or there is not enough memory", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
