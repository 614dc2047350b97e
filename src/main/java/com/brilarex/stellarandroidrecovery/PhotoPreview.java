/*
 * Shows the photos recovered by the scan in a gallery, and lets the user save one photo or all of
 * them. The scan's count is read from shared preferences, and each gallery item is the file
 * pathDir + "Image" + n + ".jpeg" for n from 0 to that count minus one. Selecting an item updates
 * the "n of N" label and the selected field. The single-save button passes the selected index to
 * savetomemory. With a count of zero, both buttons are disabled and no adapter or listeners are
 * set.
 */
package com.brilarex.stellarandroidrecovery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

public class PhotoPreview extends Activity {

	Gallery gallery;
	TextView txtPages;
	Button btnSave, btnSaveAll;
	/**
	 * Holds the count read in onCreate and is also the adapter's getCount, so item positions run
	 * from 0 to TotalPic - 1.
	 */
	int TotalPic = 0;
	/**
	 * Zero-based index of the shown photo, sent as "imageno"; it starts at 0 to match the first
	 * item, which is shown before any selection event.
	 */
	int selected = 0;
	/**
	 * Joined directly to "Image", so the resource string has to end with the folder separator for
	 * the files to resolve inside the folder.
	 */
	String pathDir;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content);
		gallery = (Gallery) findViewById(R.id.gallery);
		txtPages = (TextView) findViewById(R.id.txtPages);
		btnSave = (Button) findViewById(R.id.Svesingleimage);
		btnSaveAll = (Button) findViewById(R.id.dostuff);

		// Process stores the number of recovered photos under "NumPic"; they lie in the data
		// folder as Image0.jpeg, Image1.jpeg, ...
		SharedPreferences settings = getSharedPreferences(Process.Total_Pic, Context.MODE_PRIVATE);
		TotalPic = settings.getInt(Process.Total_Pic, 0);
		pathDir = getString(R.string.Photodataloc);

		// Returning here leaves the gallery without an adapter and both buttons without click
		// listeners, and disabled.
		if (TotalPic == 0) {
			txtPages.setText("No Photo Found");
			btnSave.setEnabled(false);
			btnSaveAll.setEnabled(false);
			return;
		}
		// Set before any selection callback so the label is right for the first photo.
		txtPages.setText("1 of " + TotalPic);
		gallery.setAdapter(new ImageAdapter(this));
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selected = position;
				// The position is zero-based, so position 2 of 3 photos shows "3 of 3".
				txtPages.setText((position + 1) + " of " + TotalPic);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Saves the selected photo to the other storage
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent IN = new Intent(PhotoPreview.this, savetomemory.class);
				// "checkmode" 1 with "imageno" asks for one photo; the save-all intent below
				// carries no extras.
				IN.putExtra("checkmode", 1);
				IN.putExtra("imageno", selected);
				startActivity(IN);
			}
		});

		// Saves every recovered photo to the other storage
		btnSaveAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(PhotoPreview.this, savetomemory.class));
			}
		});
	}

	/**
	 * Computes each item's file path from its position instead of keeping a list.
	 */
	private class ImageAdapter extends BaseAdapter {
		Context context;

		ImageAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return TotalPic;
		}

		public Object getItem(int position) {
			// For example, position 2 gives pathDir + "Image2.jpeg".
			return pathDir + "Image" + position + ".jpeg";
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is not reused, so each item that is shown decodes its file again.
			ImageView imageView = new ImageView(context);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 4 decodes a quarter of the width and height, for example 2000x1600
			// to 500x400, which then fits into the 200x200 cell.
			options.inSampleSize = 4;
			// If the file is missing or unreadable, BitmapFactory returns null and the cell stays
			// blank.
			Bitmap bitmap = BitmapFactory.decodeFile((String) getItem(position), options);
			imageView.setImageBitmap(bitmap);
			imageView.setLayoutParams(new Gallery.LayoutParams(200, 200));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			return imageView;
		}
	}
}
