/*
 * Gates recovery behind root access and, once RootTools reports root is present and granted, finds
 * the block devices behind internal and removable storage by parsing the vold configuration,
 * /proc/mounts and /proc/partitions. The results set checkInternal and checkExternal, and the
 * photo button branches on that pair to pick internal, external or a choice screen. The SMS and
 * contacts buttons, and the photo button once a device is chosen, add read permission on their
 * target through a root shell, record a mode in SharedPreferences, start Process and finish this
 * activity. Without root or without permission, a non-cancellable dialog only lets the user leave.
 */
package com.brilarex.stellarandroidrecovery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.RootToolsException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Scanner;

public class MainActivity extends Activity {
	
	Button photorecovery,smsbtn,contactbtn ;
	int bb;
	/**
	 * Both start true in the constructor; onCreate clears them to record which mount points were
	 * found.
	 */
	boolean checkInternal ,checkExternal ;
	RelativeLayout layout1;
	String InternalMountPoint,ExternalMountPoint;
	/**
	 * Each of these strings is used both as the SharedPreferences file name and as the only key
	 * inside it. Recovery_Mode gets 2 for photos, 1 for SMS and 0 for contacts; Scan_Memory gets 2
	 * for internal or 6 for external; Scan_Mount_Point gets the device path.
	 */
	public static final String Recovery_Mode = "recoverymode";
	public static final String Scan_Memory = "recoverymode1";
	public static final String Scan_Mount_Point = "recoverymode2";
	
	public MainActivity() {
		checkInternal =true;
		checkExternal =true;
		InternalMountPoint=null;
		ExternalMountPoint=null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		// The paths that start Process clear this flag again before leaving; the other paths leave
		// it set.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(RootTools.isRootAvailable())// Here we check weather superuser (a.k.a root) is available.
		{
			if(RootTools.isAccessGiven())// Here we check if superuser is available and if we can use them is given to us.
			{
							
				setContentView(R.layout.activity_main);
				// To populate the UI interface from layout.
				photorecovery=(Button) findViewById(R.id.photobutton);
				smsbtn=(Button) findViewById(R.id.buttonsms);
				contactbtn	= (Button) findViewById(R.id.button3);
				
				String sdCardDirectory =Environment.getExternalStorageDirectory().getPath();
				String ExtSDcardPath=getExternalSDcardDirectory();
				// If primary storage is the directory vold lists for the sdcard, only the external
				// device is resolved and both flags go false, so the photo button scans it. A null
				// vold path never matches here, because equalsIgnoreCase(null) returns false.
				if( sdCardDirectory.equalsIgnoreCase(ExtSDcardPath) )
				{
					ExternalMountPoint=getMountPoint(ExtSDcardPath,0);
					checkInternal=false;
					checkExternal=false;
				}
				else
				{
					// With distinct directories both are resolved. External null with internal
					// found leaves true/true, so internal is scanned. External found with internal
					// null gives false/false, so external is scanned. Both found or both null
					// gives a mixed pair, which sends the user to optionSDCard.
					InternalMountPoint=getMountPoint(sdCardDirectory,1);// To get Internal Memory Mount Point
					ExternalMountPoint=getMountPoint(ExtSDcardPath,0);// To get External Memory Mount Point
					if(ExternalMountPoint !=null)
					{
						checkExternal=false;
					}
					if(InternalMountPoint ==null)
					{
						checkInternal=false;
					}
					
				}
				
				
				photorecovery.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						
						// The photo mode is stored before branching, so it is set even on the
						// optionSDCard and not-mounted paths.
						SharedPreferences Setting1= getSharedPreferences(Recovery_Mode, MODE_PRIVATE);
		           		SharedPreferences.Editor  edit=Setting1.edit();
						edit.putInt(Recovery_Mode,2);
						edit.commit();
						if(checkInternal && checkExternal) //If Sdcard partition and Internal memory are not same and External memory is not mounted, recover from the internal memory
						{
							// InternalMountPoint is non-null here, since checkInternal stays true
							// only when it was found. Shell failures are only printed, and Process
							// still starts.
							String totalstr="chmod o+r ";
				            totalstr =totalstr.concat(InternalMountPoint);
						    try {
						            RootTools.sendShell(totalstr);
								} 
						    catch (IOException e) 
								{
									e.printStackTrace();
								} 
						    catch (InterruptedException e) 
								{
									e.printStackTrace();
								} 
						    catch (RootToolsException e) 
								{
									e.printStackTrace();
								}
						    
							edit=getSharedPreferences(Scan_Memory, MODE_PRIVATE).edit();
							edit.putInt(Scan_Memory,2);
							edit.commit();
							SharedPreferences Setting2 = getSharedPreferences(Scan_Mount_Point, MODE_PRIVATE);
							SharedPreferences.Editor  edit1 = Setting2.edit();
			                edit1.putString(Scan_Mount_Point,InternalMountPoint);
			                edit1.commit();
			                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //Don't Keep Screen On
			                
			                Intent IN=new Intent(MainActivity.this, Process.class);  
			                startActivity(IN); 
			                // Finishing keeps this screen from staying beneath Process.
			                MainActivity.this.finish();
			                
						}
						else if(!checkInternal && !checkExternal) // If Sdcard partition and Internal memory are same, or Internal memory has no mount point, recover from the external memory
						{
							try
							{	
					            String totalstr="chmod o+r ";
					            // A null ExternalMountPoint makes concat throw
					            // NullPointerException. The catch below then shows the not-mounted
					            // dialog, without storing Scan_Memory or starting Process.
					            totalstr =totalstr.concat(ExternalMountPoint);
					            // Collapses a doubled slash in the command, e.g. "chmod o+r /a//b"
					            // becomes "chmod o+r /a/b".
					            totalstr=collapseDoubledChr(totalstr, '/');
							    try {
							            RootTools.sendShell(totalstr);
									} 
							    catch (IOException e) 
									{
										e.printStackTrace();
									} 
							    catch (InterruptedException e) 
									{
										e.printStackTrace();
									} 
							    catch (RootToolsException e) 
									{
										e.printStackTrace();
									}
								edit =getSharedPreferences(Scan_Memory, MODE_PRIVATE).edit();
								edit.putInt(Scan_Memory,6);
								edit.commit();
								edit = getSharedPreferences(Scan_Mount_Point, MODE_PRIVATE).edit();
				                edit.putString(Scan_Mount_Point,ExternalMountPoint );
				                edit.commit();
				                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
				                Intent IN=new Intent(MainActivity.this, Process.class);  
				                startActivity(IN); 
				                MainActivity.this.finish();
							}
							catch (Exception e)
							{
								AlertDialog alertDialog1 = new AlertDialog.Builder(MainActivity.this).create();
					                alertDialog1.setTitle("OOPS!....");
					                alertDialog1.setMessage("Memory Card not mounted");
					                alertDialog1.setButton("OK", new DialogInterface.OnClickListener() {
					                        @Override
											public void onClick(DialogInterface dialog, int which) {

					                        }
					                });

					                alertDialog1.show();
							}
						}
						else // If Sdcard partition and Internal memory are not same and External memory is mounted, or neither has a mount point, go to the option for recovery
							{
			                    // This branch also leaves the keep-screen-on flag set.
			                    Intent IN=new Intent(MainActivity.this, optionSDCard.class);  
				                startActivity(IN); 
				                MainActivity.this.finish();
							}
					}
				});
				smsbtn.setOnClickListener(new OnClickListener() 
				{
							@Override
							public void onClick(View v) 
							{
								//Sms code.
								
					    								
						    try 
								{
						    // Here the target is the telephony provider's database file rather
						    // than a block device; mode 1 is stored whether or not the chmod
						    // succeeds.
						    RootTools.sendShell("chmod o+r  /data/data/com.android.providers.telephony/databases/mmssms.db");	
								} 
							catch (IOException e) 
								{
									e.printStackTrace();
								} 
							catch (InterruptedException e) 
								{
									e.printStackTrace();
								} 
							catch (RootToolsException e) 
								{
									e.printStackTrace();
								}
							
						    SharedPreferences Setting = getSharedPreferences(Recovery_Mode, MODE_PRIVATE);
					        SharedPreferences.Editor   edit = Setting.edit();
							edit.putInt(Recovery_Mode,1);
							edit.commit();
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  //Don't Keep Screen On
						    Intent IN=new Intent(MainActivity.this, Process.class);  
					        startActivity(IN); 
					        MainActivity.this.finish();
														
							
							
							}
				});
				
				contactbtn.setOnClickListener(new OnClickListener() 
				{
							@Override
							public void onClick(View v) 
							{
								//Contacts code.
								try 
									{
								// Same pattern for the contacts provider database, storing mode 0.
								RootTools.sendShell("chmod o+r  /data/data/com.android.providers.contacts/databases/contacts2.db");	
								
									} 
									catch (IOException e) 
									{
										e.printStackTrace();
									} 
									catch (InterruptedException e) 
									{
										e.printStackTrace();
									} 
									catch (RootToolsException e) 
									{
										e.printStackTrace();
									}
					        	
					        SharedPreferences Setting = getSharedPreferences(Recovery_Mode, MODE_PRIVATE);
					        SharedPreferences.Editor   edit = Setting.edit();
							edit.putInt(Recovery_Mode,0);
					    	edit.commit();
					    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  //Don't Keep Screen On
					    	Intent INB=new Intent(MainActivity.this, Process.class);  
					    	startActivity(INB); 
					    	MainActivity.this.finish();
									
							
					    	
							}
						});	
			}
			else 
			{
				
				// Root exists but access was refused. The dialog reuses layout s4 with only OK
				// visible and cannot be cancelled, so OK, which also finishes the activity, is the
				// only way out.
				final  Dialog MsgDlg = new Dialog(this);
				MsgDlg.setContentView(R.layout.s4);
				MsgDlg.setCancelable(false);
				TextView TVMsg=(TextView)MsgDlg.findViewById(R.id.textView1);
				TVMsg.setText(getString(R.string.NotPermitted));
				Button BtnMsg=(Button)MsgDlg.findViewById(R.id.BtnMsgOK);
				Button BtnNo=(Button)MsgDlg.findViewById(R.id.BtnMsgNO);
				Button BtnYes=(Button)MsgDlg.findViewById(R.id.BtnMsgYes);
				BtnNo.setVisibility(View.GONE);
				BtnYes.setVisibility(View.GONE);
				
				BtnMsg.setText("OK");
				BtnMsg.setOnClickListener(new View.OnClickListener() 
				{
					@Override 
					public void onClick(View v) 
					{
						MsgDlg.dismiss();
						MainActivity.this.finish();
					}
				});							
				MsgDlg.show();
			}
		}
		else
		{				
			// Same dialog on a device without root, showing the NotRooted message.
			final Dialog MsgDlg = new Dialog(this);
			MsgDlg.setContentView(R.layout.s4);
			MsgDlg.setCancelable(false);
			TextView TVMsg=(TextView)MsgDlg.findViewById(R.id.textView1);
			
			TVMsg.setText(getString(R.string.NotRooted));
			Button BtnMsg=(Button)MsgDlg.findViewById(R.id.BtnMsgOK);
			Button BtnNo=(Button)MsgDlg.findViewById(R.id.BtnMsgNO);
			Button BtnYes=(Button)MsgDlg.findViewById(R.id.BtnMsgYes);
			BtnNo.setVisibility(View.GONE);
			BtnYes.setVisibility(View.GONE);
			
			BtnMsg.setText("OK");
			BtnMsg.setOnClickListener(new View.OnClickListener() 
			{
				@Override 
				public void onClick(View v) 
				{
					MsgDlg.dismiss();
					MainActivity.this.finish();
				}
			});							
			MsgDlg.show();
		}	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{		
		// The IDs FIRST to FIRST+2 are what onOptionsItemSelected switches on; each item sits in
		// its own group.
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE,"About").setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(Menu.FIRST, Menu.FIRST+1, Menu.NONE,"Help").setIcon(android.R.drawable.ic_menu_help);
		menu.add(Menu.FIRST+1, Menu.FIRST+2, Menu.NONE,"Exit").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		 // Returns true for every selection, including IDs not listed.
		 switch (item.getItemId())
		 {
		 case Menu.FIRST:
			 Utils.textdialog(this, "About", getString(R.string.About));
			 break;
		 case Menu.FIRST + 1:
			 Intent internetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.datarescue.example/android/android-data-recovery.php"));
			        	internetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        	startActivity(Intent.createChooser(internetIntent, "Choose browser"));
			 break;
		 case Menu.FIRST + 2:

				// Ends the whole process at once rather than just finishing this activity.
				System.exit(0);
				break;
		default: 
		}	    
			return true;
	}
	
	
	/**
	 * Returns the sdcard directory named in the vold configuration, or null when neither file
	 * exists or no entry matches. /etc/vold.fstab is tried first; checkVer records whether it
	 * opened, because /etc/vold.conf uses a different syntax.
	 */
	public static String getExternalSDcardDirectory() //Routine To get external SD Card Name
	{
		FileReader file1=null;
		boolean checkVer=true;
		String sdcardpathDir=null;
		try
		{
			file1 = new FileReader("/etc/vold.fstab");
		}
		catch (FileNotFoundException e1)
		{
		try 
			{
			file1 = new FileReader("/etc/vold.conf");
			checkVer=false;
			} 
		catch (FileNotFoundException e) 
			{
			e.printStackTrace();
			}
			e1.printStackTrace();
		}
		if (file1 == null) // Neither mount table exists
		{
			return null;
		}
		BufferedReader buff = new BufferedReader(file1);
		Scanner scan = new Scanner(file1);

		while (scan.hasNext()) 
			{
			String ll = scan.next();
		if(checkVer)
			{
			// For example, the fstab line "dev_mount sdcard /mnt/sdcard ..." yields "/mnt/sdcard",
			// the token two after dev_mount. When the label is not sdcard, that token is consumed
			// and the search resumes after it.
			if (ll.equalsIgnoreCase("dev_mount"))
				{
					ll=scan.next();
					if(ll.equalsIgnoreCase("sdcard"))
					 {
						sdcardpathDir = scan.next();
				     break;
					 }
				}
			}
			else
			{
			 // conf form: after volume_sdcard, tokens are skipped up to mount_point, the token
			 // after it is taken, and the outer loop stops.
			 if (ll.equalsIgnoreCase("volume_sdcard"))
				{
					boolean ch = true;
					while (ch) 
						{
						String ll2 = scan.next();
						if (ll2.equalsIgnoreCase("mount_point")) 
							{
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
			} 
		catch (IOException e) 
			{
			e.printStackTrace();
			}

		return sdcardpathDir;

	}
			
	/**
	 * Returns the device mounted at directory sCompare, with adjustments chosen by icheckMemory: 0
	 * for the removable card, any other value for internal storage. Returns null when no line
	 * matches.
	 */
	public static String getMountPoint(String sCompare,int icheckMemory)
	{		
	    	FileReader file1 = null;
	    	String sdcardmountpoint = null;
	    	String checkfuse;
			try 
			{
				file1 = new FileReader("/proc/mounts");
			} 
			catch (FileNotFoundException e1) 
			{
				e1.printStackTrace();
			}
			BufferedReader buff = new BufferedReader(file1);
			Scanner scan = new Scanner(file1);
			// Tokens are read in pairs. Each /proc/mounts line has six whitespace-separated
			// fields, so a pair read at a line start is the device and then its mount directory,
			// and the filesystem type comes next.
			while (scan.hasNext()) 
				{
					String ll = scan.next();
					if (scan.next().equalsIgnoreCase(sCompare)) 
					{
						sdcardmountpoint=ll;
						if(icheckMemory==0)
						{
							// For the card, the three characters after the last slash are the
							// major number. For example, "/dev/block/vold/179:1" gives "179" and
							// minor "1", and getExternalmountpoint maps that pair to a /dev/block
							// name.
							String major =sdcardmountpoint.substring(sdcardmountpoint.lastIndexOf("/")+1, sdcardmountpoint.lastIndexOf("/")+4);
							if (major.equalsIgnoreCase("179"))
							{
								String minor=sdcardmountpoint.substring(sdcardmountpoint.lastIndexOf(":")+1);
								sdcardmountpoint=getExternalmountpoint(major,minor);	
							}
						}
						else if (!sdcardmountpoint.regionMatches(true, 0, "/dev", 0, 4))
						{
							sdcardmountpoint=getMountPointhigherversion("/data");
						}
						// The next token is the filesystem type. A fuse mount is also replaced by
						// the /data device, whichever kind of memory was asked for.
						checkfuse=scan.next();
						if(checkfuse.equalsIgnoreCase("fuse"))
						{
							try 
							{
								buff.close();
								file1.close();
							} catch (IOException e) 
							{
								e.printStackTrace();
							}
							scan.close();
						    sdcardmountpoint=getMountPointhigherversion("/data");
							break;
						}
						break;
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
		return sdcardmountpoint;
	}
	/**
	 * The device field of the first /proc/mounts line mounted at sCompare, or null if there is
	 * none.
	 */
	public static String getMountPointhigherversion(String sCompare)
	{		
	    	FileReader file1 = null;
	    	String sdcardmountpoint = null;
	    
			try 
			{
				file1 = new FileReader("/proc/mounts");
			} 
			catch (FileNotFoundException e1) 
			{
				e1.printStackTrace();
			}
			BufferedReader buff = new BufferedReader(file1);
			Scanner scan = new Scanner(file1);
			while (scan.hasNext()) 
				{
					String ll = scan.next();
					if (scan.next().equalsIgnoreCase(sCompare)) 
					{
						sdcardmountpoint=ll;
						break;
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
		return sdcardmountpoint;
	}
	
	public static String collapseDoubledChr(String str, char x) // Collapses each doubled occurrence of x into a single one
	{
			StringBuilder strBuilder = new StringBuilder();
			char[] rmString = str.toCharArray();
			for (int i = 0; i < rmString.length; i++)
				{
					// Pairs are consumed left to right, so a run of three becomes two: "a///b"
					// gives "a//b", while "a//b" gives "a/b".
					if (rmString[i] == x && i + 1 < rmString.length && rmString[i + 1] == x)
					{
						strBuilder.append(rmString[i]);
						i++;
					}
					else
					{
						strBuilder.append(rmString[i]);
					}
				}
			return strBuilder.toString();
	}

	/**
	 * Rows of /proc/partitions hold major, minor, block count and name. For example, the row "179
	 * 1 123 mmcblk0p1" matched by ("179","1") returns "/dev/block/mmcblk0p1". Returns null when no
	 * row matches.
	 */
	public static String getExternalmountpoint(String major,String minor)
	{		
	    	FileReader file1 = null;
	    	String device =null;
			String name=null;
			try 
			{
				file1 = new FileReader("/proc/partitions");
			} 
			catch (FileNotFoundException e1) 
			{
				e1.printStackTrace();
			}
			Scanner scan = new Scanner(file1);
			while (scan.hasNext()) 
				{
					String ll = scan.next();
					if (ll.equalsIgnoreCase(major))
					{
						if(scan.next().equalsIgnoreCase(minor))
						{	
							scan.next(); //to neglect the size
							name=scan.next();
							device="/dev/block/"+name;
							break;
						}
					}

				}
			scan.close();
			return device;
	}

}
