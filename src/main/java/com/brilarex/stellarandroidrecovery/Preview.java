/*
 * Shows a recovered data file as scrollable text and lets the user copy it to the sdcard or
 * discard it. onCreate picks the file path from a saved mode, reads the whole file into an
 * in-memory buffer and displays it. The save button's handler later writes that same buffer out
 * under a free file name. The mount lookups, done once at start, only decide whether saving is
 * offered. The back key asks for confirmation, then deletes the file, opens MainActivity and ends
 * this activity.
 */
package com.brilarex.stellarandroidrecovery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

public class Preview extends Activity {

	TextView TV = null;
	Button btnsave = null;
	/**
	 * Path of the recovered data file. It is read in onCreate and deleted again by the back-key
	 * confirmation.
	 */
	String StrTemp = null;
	/**
	 * Read from the "recoverymode" preferences in onCreate; 0 and 1 each select a different string
	 * resource as the file path.
	 */
	int mode = 0;
	public static final String Internal_Mount_Point = "recoverymode3";
	public static final String External_Mount_Point = "recoverymode4";
	File sFile = null;
	/**
	 * Holds the whole file content, shared by the preview text and the save handler.
	 */
	ByteArrayOutputStream BAOS = null;
	/**
	 * Device names found by getMountPoint; null means no matching entry was found in /proc/mounts.
	 */
	String ExternalMountPoint = null;
	String InternalMountPoint = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this activity is visible.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.s2);
		TV = (TextView) findViewById(R.id.textView1);
		btnsave = (Button) findViewById(R.id.BtnSaveText);
		TV.setGravity(Gravity.CENTER_VERTICAL);

		SharedPreferences pref = getSharedPreferences("recoverymode", MODE_PRIVATE);
		mode = pref.getInt("recoverymode", 0);

		InputStream IS = null;

		String sdCardDirectory = Environment.getExternalStorageDirectory()
				.getPath();
		// A null directory matches no /proc/mounts entry, because equalsIgnoreCase(null) is false,
		// so ExternalMountPoint then stays null.
		String ExtSDcardPath = getExternalSDcardDirectory();
		ExternalMountPoint = getMountPoint(ExtSDcardPath);
		InternalMountPoint = getMountPoint(sdCardDirectory);

		if (mode == 0) {
			StrTemp = getString(R.string.condataloc);
		} else if (mode == 1) {
			StrTemp = getString(R.string.smsdataloc);
		}
		sFile = new File(StrTemp);
		// A file that cannot be opened leaves BAOS empty, so an empty preview is shown.
		BAOS = new ByteArrayOutputStream();

		try {
			IS = new FileInputStream(sFile);

			try {
				// Copies the file one byte at a time until read returns -1 at end of file; an
				// error midway keeps the bytes read so far.
				int len = IS.read();
				while (len != -1) {
					BAOS.write(len);
					len = IS.read();
				}
				IS.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// This second close covers the case where an exception skipped the inner close.
		try {
			if (IS != null)
				IS.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		TV.setMovementMethod(new ScrollingMovementMethod());
		// toString decodes the bytes with the platform default charset.
		TV.setText(BAOS.toString());
		btnsave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving is refused only when neither device was found; otherwise the target is
				// always under /sdcard, whichever device exists.
				if (ExternalMountPoint == null && InternalMountPoint == null) {
					AlertDialog alertDialog1 = new AlertDialog.Builder(
							Preview.this).create();

					alertDialog1.setTitle("OOPS!....");
					alertDialog1.setMessage("SORRY! for save, sdcard is not available");

					alertDialog1.setButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					alertDialog1.show();
				} else {
					final Dialog dlg = new Dialog(Preview.this);

					dlg.setContentView(R.layout.savedialig);
					dlg.setTitle("File Location");
					dlg.setCancelable(true);

					final EditText ET = (EditText) dlg
							.findViewById(R.id.editText1);
					// The default target is the same file name under /sdcard. Clearing the key
					// listener makes the field read-only, and the browse button is hidden, so this
					// path is used as is.
					ET.setText("/sdcard/" + sFile.getName());
					ET.setKeyListener(null);

					Button BtnOk = (Button) dlg.findViewById(R.id.BtnOK);
					Button BtnCancel = (Button) dlg.findViewById(R.id.BtnCan);
					Button BtnBrowse = (Button) dlg.findViewById(R.id.BtnBrowse);
					BtnBrowse.setVisibility(View.INVISIBLE);
					BtnOk.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							String strOutPath = ET.getText().toString();
							String tempString = strOutPath;

							OutputStream OS = null;

							boolean keepGoing = true;
							int incr = 0;

							// Find a free file name by inserting a counter before the first '.'
							while (keepGoing) {
								File recoveredfile = new File(tempString);
								incr++;
								if (!recoveredfile.exists()) {
									strOutPath = tempString;
									keepGoing = false;
								} else {
									// Each candidate is built from the original path, not from the
									// last candidate. If /sdcard/data.txt and /sdcard/data1.txt
									// exist, incr 1 gives data1.txt, which exists, then incr 2
									// gives data2.txt, which is used.
									String addString = Integer.toString(incr);
									int indx = strOutPath.indexOf('.', 0);
									tempString = strOutPath.substring(0, indx)
											+ addString
											+ strOutPath.substring(indx);
								}
							}
							try {
								OS = new FileOutputStream(strOutPath);
								try {
									OS.write(BAOS.toByteArray());
									OS.close();
								} catch (IOException e) {
									e.printStackTrace();
									OS = null;
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}

							dlg.dismiss();

							final Dialog MsgDlg = new Dialog(Preview.this);
							MsgDlg.setContentView(R.layout.s4);
							MsgDlg.setCancelable(true);

							TextView TVMsg = (TextView) MsgDlg
									.findViewById(R.id.textView1);
							// OS stays null when the file could not be created or written.
							String TextMsg = (OS != null ? "Recovered data Saved at"
									: "Recovered data not saved at") + strOutPath;
							TVMsg.setText(TextMsg);
							Button BtnMsg = (Button) MsgDlg
									.findViewById(R.id.BtnMsgOK);
							Button BtnNo = (Button) MsgDlg
									.findViewById(R.id.BtnMsgNO);
							Button BtnYes = (Button) MsgDlg
									.findViewById(R.id.BtnMsgYes);

							// The message layout is shared with the back-key prompt; here only the
							// single OK button is shown.
							BtnNo.setVisibility(View.GONE);
							BtnYes.setVisibility(View.GONE);
							BtnMsg.setText("OK");
							BtnMsg.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									MsgDlg.dismiss();
								}

							});
							MsgDlg.show();
						}
					});

					BtnCancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dlg.dismiss();
						}
					});
					dlg.show();
				}
			}
		});

		try {
			// Closing a ByteArrayOutputStream has no effect, so the save handler can still call
			// toByteArray later.
			BAOS.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {

			final Dialog MsgDlg = new Dialog(Preview.this);
			MsgDlg.setContentView(R.layout.s4);
			// Not cancelable, so the user must choose Yes or No.
			MsgDlg.setCancelable(false);

			TextView TVMsg = (TextView) MsgDlg.findViewById(R.id.textView1);
			String TextMsg = getString(R.string.WarningMsg);
			TVMsg.setText(TextMsg);

			Button BtnMsg = (Button) MsgDlg.findViewById(R.id.BtnMsgOK);
			Button BtnNo = (Button) MsgDlg.findViewById(R.id.BtnMsgNO);
			Button BtnYes = (Button) MsgDlg.findViewById(R.id.BtnMsgYes);

			// Only the Yes and No buttons are used here.
			BtnMsg.setVisibility(View.GONE);

			BtnNo.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					MsgDlg.dismiss();
				}

			});

			BtnYes.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Delete the recovered data file before leaving
					try {
						// Runs rm as an external process; the IOException only covers failing to
						// start it, not whether the deletion succeeded.
						Runtime.getRuntime().exec("rm " + StrTemp);
					} catch (IOException e) {
						e.printStackTrace();
					}
					MsgDlg.dismiss();
					// Opens MainActivity and finishes this one, so pressing back later does not
					// return to the preview.
					Intent IN = new Intent(Preview.this, MainActivity.class);
					startActivity(IN);
					finish();
				}

			});

			MsgDlg.show();
			// Returning true consumes the back key, so the default handling does not run; other
			// keys fall through to super.
			return true;
		}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns a copy of str with the char at index replaced; for example replace("abc", 1, 'x')
	 * gives "axc". A null str or an out-of-range index returns str unchanged.
	 */
	public String replace(String str, int index, char replace) {
		if (str == null) {
			return str;
		} else if (index < 0 || index >= str.length()) {
			return str;
		}
		char[] chars = str.toCharArray();
		chars[index] = replace;
		return String.valueOf(chars);
	}

	// Returns the block device mounted at the given directory, from /proc/mounts
	public static String getMountPoint(String sCompare) {
		String sdcardmountpoint = null;
		String ll;
		FileReader file1 = null;
		try {
			file1 = new FileReader("/proc/mounts");
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		BufferedReader buff = new BufferedReader(file1);
		Scanner scan = new Scanner(file1);
		// Tokens are read in pairs: the first is kept as the device, and the second is compared
		// case-insensitively to sCompare.
		while (scan.hasNext()) {
			ll = scan.next();
			if (scan.next().equalsIgnoreCase(sCompare)) {
				sdcardmountpoint = ll;
				// A match on one specific vold device name is rewritten to a fixed block device.
				if (sdcardmountpoint
						.equalsIgnoreCase("/dev/block/vold/179:17"))
					sdcardmountpoint = "/dev/block/mmcblk1p1";
				// The token after the directory is the filesystem type; a fuse mount is reported
				// as another fixed block device.
				if (scan.next().equalsIgnoreCase("fuse"))
					sdcardmountpoint = "/dev/block/mmcblk0p12";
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
		// Null when no pair matched.
		return sdcardmountpoint;
	}

	// Reads the external sdcard mount directory from vold.fstab, or vold.conf on older systems
	public static String getExternalSDcardDirectory() {
		String sdcardpathDir = null;
		String ll = null;
		// True while reading vold.fstab, false once the fallback vold.conf is opened; the two
		// files use different layouts.
		boolean checkVer = true;
		FileReader file1 = null;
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
		// Neither mount table exists
		if (file1 == null) {
			return null;
		}
		BufferedReader buff = new BufferedReader(file1);
		Scanner scan = new Scanner(file1);
		while (scan.hasNext()) {
			ll = scan.next();
			if (checkVer == true) {
				// In vold.fstab format, the directory is the token after "dev_mount sdcard".
				if (ll.equalsIgnoreCase("dev_mount")) {
					if (scan.next().equalsIgnoreCase("sdcard")) {
						sdcardpathDir = scan.next();
						break;
					}
				}
			} else {
				if (ll.equalsIgnoreCase("volume_sdcard")) {
					boolean ch = true;
					// In vold.conf format, tokens after "volume_sdcard" are skipped until
					// "mount_point", and the token after it is the directory.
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

		try {
			buff.close();
			file1.close();
			scan.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Null if no sdcard entry was found.
		return sdcardpathDir;
	}
}
