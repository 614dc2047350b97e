/*
 * Runs one Exec call on a background thread, chosen by the mode field, which the caller sets along
 * with numpic or filepath before start(). When mode is 0, 1, 2, 3, 5 or 6, bcheck becomes true
 * after the call returns, and the photo modes also leave their result in count.
 */
package com.brilarex.stellarandroidrecovery;

import android.exec.Exec;

public class ScanThread extends Thread {
	int mode=0;
	int numpic=0;
	String filepath;
	long size;
	Boolean bcheck=false;
	Boolean bcheck1=false;
	int count=0;
	 
	/**
	 * Volatile so a shutdown() from another thread is seen by run(), but it is checked only once,
	 * before any work, so it cannot stop a call already running.
	 */
	private volatile boolean shutdown1 = false;

	    public void shutdown() {

	    shutdown1 = true;
	    }

	    public void run() {

	    if(!shutdown1)
	    {
	    	
	    	
	         Exec objexec =  new Exec();
	         
	         //To get the Contact List
	         if (mode==0)
	           {
	        	
	        	objexec.Contact();
	        	bcheck=true;
	       	
	           }
	         
	         //To get the SMS List
	         else if (mode==1)
	          {
	        	 
	        	objexec.SMS();
	        	bcheck=true;
	       	
	          }    
	         
	      //To get the Photo List 
	         else if (mode==2 || mode ==6)
	          { 
	       	   // Modes 2 and 6 share this path; size is reset to zero and mode is passed through
	       	   // unchanged.
	       	   size=0;
	        	 count =objexec.PHOTO(size, mode, filepath);
	        	 
	        	bcheck=true;
	        	
	          
	          }
	         //To get the preview of the photo
	         else if (mode==3)
	         { 
	        	objexec.Preview(numpic);
	        	bcheck=true;
	         }
	              
	         else if(mode ==5)
	         {
	        	objexec.SAVE(numpic);
	        	bcheck=true;
	        }
	      
	 	 	
	      }
	     
 	  }
}
