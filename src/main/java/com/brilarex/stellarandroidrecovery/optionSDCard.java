/*
 * Lets the user choose phone memory or the SD card as the storage to scan, then hands off to the
 * Process activity. onCreate finds the primary storage path and the card path from the vold
 * config, maps them to device entries from /proc/mounts (and /proc/partitions for major 179), and
 * saves both in SharedPreferences. Each button click runs chmod o+r on its device through a
 * RootTools shell, stores a mode (2 for phone memory, 6 for the card) and the chosen device, then
 * starts Process and finishes. The static helpers read these system files as whitespace-separated
 * tokens with Scanner.
 */
package com.brilarex.stellarandroidrecovery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.RootToolsException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Scanner;

public class optionSDCard extends Activity{
	 Button b1 ;
	 Button b2 ;
  	 /**
  	  * The flags have opposite senses, as the click handlers test them: checkInternal true means
  	  * phone memory is usable, while checkExternal true means the card is not.
  	  */
  	 boolean checkInternal= true;
	 boolean checkExternal=true;
 	 String InternalMountPoint= null;
   	 String ExternalMountPoint =null;

 	   /**
 	    * Each value gets its own preferences file, and the key inside that file is the same string
 	    * as the file name.
 	    */
 	   public static final String Scan_Memory = "recoverymode1";
 	 public static final String Scan_Mount_Point = "recoverymode2";
 	 public static final String Internal_Mount_Point = "recoverymode3";
 	 public static final String External_Mount_Point = "recoverymode4";

	 protected static final Context context = null;

	 public void onCreate(Bundle savedInstanceState) {

 		 super.onCreate(savedInstanceState);
		 this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		 setContentView(R.layout.secondactivity);
		 
	     Display display = getWindowManager().getDefaultDisplay();
		 // Only height is used, to choose the compact layout below.
		 int width = display.getWidth();  // deprecated
		 int height = display.getHeight();  // deprecated
	
		 b1 = (Button) findViewById(R.id.PhoneMemory1);
		 b2 = (Button) findViewById(R.id.SDcard1);
		TextView text_option1=(TextView) findViewById(R.id.textView1);
		TextView text_option2=(TextView) findViewById(R.id.textView2);

    	  // On screens shorter than 900 pixels the buttons and labels are repositioned with
    	  // smaller margins.
    	  if (height< 900)
    	  {
    	  
    		  RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
   		      lp.topMargin=25;
			  lp.addRule(RelativeLayout.BELOW,R.id.optiontext2);
			  lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			 b1.setLayoutParams(lp);
		  

			  
			  RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			  lp1.topMargin=5;
			  lp1.addRule(RelativeLayout.BELOW,R.id.PhoneMemory1);
			  lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
			 text_option1.setText("Phone Memory");
		     text_option1.setLayoutParams(lp1);
			 

			 
			 RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
   		     lp2.addRule(RelativeLayout.BELOW,R.id.textView1);
   		     lp2.addRule(RelativeLayout.ALIGN_LEFT,R.id.PhoneMemory1);
   		     lp2.topMargin=5;
			  b2.setLayoutParams(lp2);
 			 

			  
			  RelativeLayout.LayoutParams lp11 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
     		      lp11.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			      lp11.addRule(RelativeLayout.CENTER_HORIZONTAL);
			      lp11. bottomMargin= 10;
			     
				 text_option2.setText("  SdCard");
				 text_option2.setLayoutParams(lp11);
			  
			  // lp12 replaces lp2 on b2, so b2 ends up anchored above the bottom label rather than
			  // below textView1.
			  RelativeLayout.LayoutParams lp12 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		      lp12.addRule(RelativeLayout.ABOVE,R.id.textView2);
		      lp12.addRule(RelativeLayout.ALIGN_LEFT,R.id.PhoneMemory1);
		      lp12. bottomMargin= 8;
			    b2.setLayoutParams(lp12); 
    	  } 


		 String sdCardDirectory = Environment.getExternalStorageDirectory().getPath();
		 // Returns null when neither vold file is found or no card entry is present.
		 String ExtSDcardPath = getExternalSDcardDirectory();
		 	 
		// The call is made on sdCardDirectory, so a null ExtSDcardPath just compares unequal and
		// falls to the else branch.
		if(sdCardDirectory.equalsIgnoreCase(ExtSDcardPath))
		{
			 // When the primary storage is the removable card, only the external device is looked
			 // up and phone memory is marked unusable.
			 ExternalMountPoint =getMountPoint(ExtSDcardPath,0);
			 checkInternal = false;
			 checkExternal = false;
		}
		else{
		 // The second argument picks the lookup rule in getMountPoint: 1 for phone memory, 0 for
		 // the card.
		 InternalMountPoint=getMountPoint(sdCardDirectory,1) ;
		 ExternalMountPoint=getMountPoint(ExtSDcardPath,0) ;
		
		 if(ExternalMountPoint != null){
		 checkExternal =false;
		 }
		 if(InternalMountPoint == null){
		 checkInternal =false;
		 }
		}
		   // Null values are written as well, which for SharedPreferences removes the key.
		   SharedPreferences Setting5 = getSharedPreferences(Internal_Mount_Point, Context.MODE_PRIVATE);
	 		 SharedPreferences.Editor edit5 = Setting5.edit();
	 	 	  edit5.putString(Internal_Mount_Point, InternalMountPoint);	 	 	 
	 	 	  edit5.commit();
	 	 	  
	 	 	 SharedPreferences Setting6 = getSharedPreferences(External_Mount_Point, Context.MODE_PRIVATE);
	 		 SharedPreferences.Editor edit6 = Setting6.edit();
	 	 	  edit6.putString(External_Mount_Point, ExternalMountPoint);	 	 	 
	 	 	  edit6.commit();
	 
		b1.setOnClickListener(new View.OnClickListener(){

         	@Override

 			public void onClick(View arg0) {	
 				
        		 if (!checkInternal)
        		 {
        		     Toast.makeText(optionSDCard.this, "InternalSdCard is not Available.Please click another Option",Toast.LENGTH_LONG).show();
        		 }
        		 else
        		   {
        		    	 
        	 			 // Builds a root shell command that grants other users read access to the
        	 			 // chosen device entry.
        	 			 String totalstr = "chmod o+r ";
        	 			 String totalstr1 = totalstr.concat(InternalMountPoint);
        	 			 
        		 		 
        	 			 // Failures are only printed, so the mode is still saved and Process still
        	 			 // starts even if the chmod did not run.
        	 			 try {
							RootTools.sendShell(totalstr1);
        		     	   
						} catch (IOException e) {
							e.printStackTrace();
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (RootToolsException e) {
							e.printStackTrace();
						}
        	 			 
 				// Mode 2 marks a phone-memory scan; the card button stores 6 instead.
 				SharedPreferences Setting1 = getSharedPreferences(Scan_Memory, Context.MODE_PRIVATE);
 		 		 SharedPreferences.Editor edit = Setting1.edit();
 		 	 	  edit.putInt(Scan_Memory, 2);	 	 	 
 		 	 	  edit.commit();
 		 	 	SharedPreferences Setting2 = getSharedPreferences(Scan_Mount_Point, Context.MODE_PRIVATE);
 		 		 SharedPreferences.Editor edit1 = Setting2.edit();
 		 	 	  edit1.putString(Scan_Mount_Point, InternalMountPoint);	 	 	 
 		 	 	  edit1.commit();
 				 				
 	 				Intent IN = new Intent(optionSDCard.this,Process.class);
 	 			  
 	 		        startActivity(IN); 
 	 		       finish();       
 			
 				
 		}
       }
 	});
		 
		 
	 b2.setOnClickListener(new View.OnClickListener(){

     	@Override

		public void onClick(View arg0) {	
			
     		 if (checkExternal)
	    		  
    		 {
    		     Toast.makeText(optionSDCard.this, "ExternalSdCard is not Available.Please click another Option",Toast.LENGTH_LONG).show();
    		}
    		 else
    		   {
    			   
    			   // Any exception here, such as the NullPointerException from concat when
    			   // ExternalMountPoint is null, shows the "not mounted" dialog and stays on this
    			   // screen.
    			   try{
    			       String totalstr = "chmod o+r ";
  	 			       String totalstr1 = totalstr.concat(ExternalMountPoint);
  	 				   // Paths joined from config values can contain "//"; for example
  	 				   // "/dev/block//vold" becomes "/dev/block/vold".
  	 				   totalstr1 = collapseDoubledChr(totalstr1, '/');

  	 			      try {
						RootTools.sendShell(totalstr1);
  		     	   
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (RootToolsException e) {
						e.printStackTrace();
					}
			
    			    
    			 				    			   
			SharedPreferences Setting1 = getSharedPreferences(Scan_Memory, Context.MODE_PRIVATE);
		 		 SharedPreferences.Editor edit = Setting1.edit();
		 	 	  edit.putInt(Scan_Memory, 6);	 	 	 
		 	 	  edit.commit();
	
		 	 	SharedPreferences Setting2 = getSharedPreferences(Scan_Mount_Point, Context.MODE_PRIVATE);
		 		 SharedPreferences.Editor edit1 = Setting2.edit();
		 	 	  edit1.putString(Scan_Mount_Point, ExternalMountPoint);	 	 	 
		 	 	  edit1.commit();
				 				
	 				Intent IN = new Intent(optionSDCard.this,Process.class);
	 			      startActivity(IN); 
	 			      finish();
           		}	
    			   catch(Exception e)
    			   {

    			     // The dialog's OK handler does nothing beyond closing it.
    			     AlertDialog alertDialog1 = new AlertDialog.Builder(optionSDCard.this).create();
    			         alertDialog1.setTitle("OOPS!....");
    			         alertDialog1.setMessage("Memory Card not mounted");
    			         alertDialog1.setButton("OK", new DialogInterface.OnClickListener(){
    						public void onClick(DialogInterface dialog, int which) {
    							return;
    						}});
    			         alertDialog1.show();

    			      }
       		
       				}
				
			}
       	});
	 	  
	 };
	 
  /**
   * Tries /etc/vold.fstab first and falls back to /etc/vold.conf; checkVer records which format is
   * being parsed.
   */
  public static String getExternalSDcardDirectory() {
		 FileReader file1 =null;
		 boolean checkVer=true;
		 try {
			 file1 = new FileReader("/etc/vold.fstab");
			
			} catch (FileNotFoundException e1) {
				try {
					 file1 = new FileReader("/etc/vold.conf");
					checkVer = false;
					} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
					
			e1.printStackTrace();
		}		
		 if (file1 == null) { // Neither mount table exists
			 return null;
		 }

          BufferedReader buff = new BufferedReader(file1) ;
		  // The Scanner reads the FileReader directly; the BufferedReader wrapping the same reader
		  // is only closed, never read.
		  Scanner scan =new Scanner(file1);

   	      String ll = "";
   	      String sdcardpathDir= null;
  	  
     	    while(scan.hasNext())
     	     {
     	    	  ll = scan.next();
     	    	  boolean ch = true;
     	    	  if (checkVer)
     	    	  {
     	    	  // The second scan.next() consumes a token even when "dev_mount" matches and
     	    	  // "sdcard" does not. For a line "dev_mount sdcard /mnt/sdcard auto ..." the path
     	    	  // token "/mnt/sdcard" is returned.
     	    	  if((ll.equalsIgnoreCase("dev_mount")) && (scan.next().equalsIgnoreCase("sdcard")))
       	          {
              		
       	    		  sdcardpathDir =scan.next();
      		          break;
       	         }
     	    }
     	    	  else
    	    	  {
    
    	    		  // In the older format, tokens after "volume_sdcard" are scanned until
    	    		  // "mount_point", and the token after it is the path.
    	    		  if(ll.equalsIgnoreCase("volume_sdcard"))
       	    		  
       	    	   {
       	    		   
       	  		    	 while(ch)
      	  		    	    {
                		
                   	           	// If the file ends before "mount_point" is found, next() throws
                   	           	// NoSuchElementException, which is not caught here.
                   	           	String str2 = scan.next();
                   	           	if((str2.equalsIgnoreCase("mount_point")))
                   	            
                   	           	  {
                   	            	 
                   	            	   sdcardpathDir =scan.next();
                   	                   ch=false;
                   	                   break;
                                 }
                     		                     
                   		  }
       	    		 	    		   
                   	  // The outer loop stops after the first "volume_sdcard" block whether or not
                   	  // a path was found.
                   	  break;
                   	  
                        }
    	    		  
    	    		  
                   }
     	     }
     	   try {
			buff.close();
			file1.close();
     	   scan.close();
     	   } catch (IOException e) {
     		e.printStackTrace();
     	}
          // Null when no matching entry exists.
          return sdcardpathDir;
}
  /**
   * Returns the token just before the first token equal to sCompare in /proc/mounts, which is the
   * device field of a mounts entry, adjusted by icheckMemory (0 for the card, anything else for
   * phone memory).
   */
  public static String getMountPoint(String sCompare,int icheckMemory) {
		 FileReader file1 =null;
		 try {
			 file1 = new FileReader("/proc/mounts");
			} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}		

          BufferedReader buff = new BufferedReader(file1) ;
		  Scanner scan =new Scanner(file1);

   	      String ll = "";
   	      String sdcardmountpoint= null;
 	      
     	    while(scan.hasNext())
     	     {
     	    	  ll = scan.next();
     	    	  // Each pass takes one token as the device and compares the token after it with
     	    	  // the wanted mount path.
     	    	  if(scan.next().equalsIgnoreCase(sCompare))
       	          {
       	    		  
       	    		  sdcardmountpoint=ll;
       	    		  if(icheckMemory == 0 ){
       	    		  // Takes the three characters after the last "/", so "/dev/block/vold/179:17"
       	    		  // gives major "179" and, below, minor "17".
       	    		  String major=ll.substring(ll.lastIndexOf("/")+1,ll.lastIndexOf("/")+4);

      	  		      if(major.equalsIgnoreCase("179")){

              		        // With major 179 the vold-style name is swapped for the real partition
              		        // from /proc/partitions, for example "/dev/block/mmcblk1p1"; that
              		        // lookup may return null.
              		        String minor=ll.substring(ll.lastIndexOf(":")+1);

          		   sdcardmountpoint= getExternalmountpoint(major,minor); 
      	  		     
          		  }
       	    		  }
                      else if(!sdcardmountpoint.regionMatches(true, 0, "/dev", 0, 4))
                      {

                       	    		  	// For phone memory, a device name not starting with "/dev"
                       	    		  	// (case-insensitive) is replaced by the device mounted at
                       	    		  	// /data.
                       	    		  	sdcardmountpoint = getMountPointhigherversion("/data");
                     
                     }
                      // The token after the mount path is the filesystem type; a "fuse" mount is
                      // reported as the /data device for either memory kind.
                      String str1 = scan.next();
            	        if (str1.equalsIgnoreCase("fuse"))
        	 	    	  {
        	 	    	   try {
        					buff.close();
        					file1.close();
       						} catch (IOException e) {
        					e.printStackTrace();
	 	    	  }
        	 	   scan.close();
                   sdcardmountpoint = getMountPointhigherversion("/data");
                   return sdcardmountpoint;
        	 			 

              }
                   else
                   {
        	    	   // Any other filesystem type ends the search with the device found so far.
        	    	   break;
        	       }
       	          }
      	  
     	      }
     	   try {
			buff.close();
			file1.close();
     	   scan.close();
     	   }
  	  catch (IOException e) {
     		e.printStackTrace();
                    }
     	   
          return sdcardmountpoint;
  }
  

  /**
   * Returns the device field of the first /proc/mounts entry whose mount path equals sCompare, or
   * null if there is none.
   */
  public static String getMountPointhigherversion(String sCompare) {
      FileReader file1 =null;
      try {
	  
    	  file1 = new FileReader("/proc/mounts");
  
    	 } catch (FileNotFoundException e1) {
    		 e1.printStackTrace();
    	 	}   

      
       BufferedReader buff = new BufferedReader(file1) ;
		  Scanner scan =new Scanner(file1);


 	
     	 String ll = "";
     	 String sdcardmountpoint= null;
     	    while(scan.hasNext())
      	      {
     	     
    
    	    	  ll = scan.next();
       	    
         	   // Same two-token pairing as getMountPoint: the token before a match is taken as the
         	   // device.
         	   if(scan.next().equalsIgnoreCase(sCompare))
            	      { 
        	     
            		   sdcardmountpoint =ll;
             		break;
             
            	          }
         	  
     	         }
 	try {
			buff.close();
			file1.close();
     	   scan.close();
      	   } catch (IOException e) {
         		e.printStackTrace();
           }
   	 return sdcardmountpoint;
  
  }
  // Collapses each doubled occurrence of x into a single one
  public static String collapseDoubledChr(String str, char x)
  {
      StringBuilder strBuilder = new StringBuilder  ();
      char[] rmString = str.toCharArray();

      for (int i = 0; i < rmString.length; i++)
      {
          // Pairs are collapsed, not whole runs: "//" becomes "/", but "///" becomes "//".
          if (rmString[i] == x && i + 1 < rmString.length && rmString[i+1] == x )
          {
              strBuilder.append(rmString[i]);
              i++;
             
          } else
          {
              strBuilder.append(rmString[i]);
          }
      }
      return strBuilder.toString();
  }
  /**
   * Back always returns to MainActivity and closes this screen; super is still called afterwards.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
   	   
		   if (keyCode == KeyEvent.KEYCODE_BACK) 
			   {

			    	 Intent IN = new Intent(optionSDCard.this,MainActivity.class);
		   	         
			         startActivity(IN);
			         finish();
			    	           
			    	   }
			   return super.onKeyDown(keyCode, event);
			   
			   }
		   
  /**
   * Looks up a partition by major and minor number in /proc/partitions, whose rows are "major
   * minor blocks name", and returns "/dev/block/" plus the name, or null.
   */
  public static String getExternalmountpoint(String major, String minor){
	    FileReader file1 =null;
		 try {
			 file1 = new FileReader("/proc/partitions");

			} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}		
		  Scanner scan =new Scanner(file1);
		  
   	      String ll = "";
   	     String device= null;
   	      String name ;
     	    while(scan.hasNext())
     	     {
       	          ll = scan.next();
       	         // Every token is compared with major, so any field equal to the major number, not
       	         // only the first column, can start a match.
       	         if(ll.equalsIgnoreCase(major))
     	  		    	 {
          	        
            	       if(scan.next().equalsIgnoreCase(minor))
        	 	    	  {
                 	            	// Skips the block count so the next token is the partition
                 	            	// name.
                 	            	scan.next();
                 	            name = scan.next();
                 	                device = "/dev/block/" + name;
                 	       		
            	 break;
        	 	    	  }
                     }  
    
     	       }
    	  
     	scan.close();
     	return device;
  }
  
}
