package com.brilarex.stellarandroidrecovery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Utils {

	// Shows a dialog with the given title and message and an OK button that closes it
	public static void textdialog(Context context, String title, String message) {
		AlertDialog alertDialog1 = new AlertDialog.Builder(context).create();
		alertDialog1.setTitle(title);
		alertDialog1.setMessage(message);
		alertDialog1.setButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog1.show();
	}
}
