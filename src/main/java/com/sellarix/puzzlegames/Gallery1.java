/*
 * Gallery1 shows every picture in DraggableLogic.mImageIds, with each one past ultimo drawn as the
 * unsolved image, and it turns down clicks on locked pictures with a toast. A click on an unlocked
 * picture opens a six-item dialog. The choice starts DraggableLogic for a result, with a board
 * size and a mode worked out from the item's index. When the result carries mejora "1", it starts
 * suberecord with that board size and the clicked picture. The adapter is then refreshed so that a
 * raised ultimo shows. The three fields are static and shared with other screens; a solve raises
 * ultimo, as the tests check.
 */
package com.sellarix.puzzlegames;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * The program's start: the picture gallery. Pictures past ultimo, the furthest level unlocked,
 * show as locked; an unlocked one opens the puzzle with the board and mode the player chooses.
 */
public class Gallery1 extends Activity 
{
	/**
	 * Index of the last accepted picture click. onActivityResult sends it as "foto", so it must
	 * still name that picture when the puzzle returns.
	 */
	public static int posicion = 0;
	/**
	 * Highest unlocked position: positions 0 to ultimo can be played. It defaults to 0 when
	 * nothing is stored, so on a fresh install only the first picture opens.
	 */
	public static int ultimo = 0;
	/**
	 * Set to 0 for the three Swap choices and 1 for the three Slide choices.
	 */
	public static int modo = 0;
	private Gallery g;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// This is read before the adapter is set, so the first getView calls already compare
		// against the stored value.
		ultimo = prefs.getInt("ultimo", 0);
		setContentView(R.layout.gallery_1);

		g = (Gallery) findViewById(R.id.gallery);
		g.setAdapter(new ImageAdapter(this));
		g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				// The comparison is strict, so a position equal to ultimo plays. With ultimo 1,
				// positions 0 and 1 open, and position 2 gets only the toast.
				if (position > ultimo) 
				{
					Toast.makeText(Gallery1.this, "Solve the previous pictures first", Toast.LENGTH_SHORT).show();
					return;
				}
				posicion = position;
				elegirJuego();
			}
		});
	}

	private void elegirJuego() 
	{
		// The order matters: for item index which, the size is 3 + which % 3 and the mode is which
		// / 3. For example, "4x4 Slide" at index 4 gives size 4 and mode 1.
		final CharSequence[] juegos = { "3x3 Swap", "4x4 Swap", "5x5 Swap", "3x3 Slide", "4x4 Slide", "5x5 Slide" };
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(Gallery1.this);
		alertDialog.setTitle("Choose a game");
		alertDialog.setItems(juegos, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{
				modo = which / 3;
				Intent juego = new Intent(Gallery1.this, DraggableLogic.class);
				juego.putExtra("nivel", 3 + which % 3);
				juego.putExtra("modo", modo);
				startActivityForResult(juego, 0);
			}
		});
		alertDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// DraggableLogic returns the intent that started it, with "mejora" added.
		if (data != null && "1".equals(data.getStringExtra("mejora"))) 
		{
			Intent record = new Intent(this, suberecord.class);
			// The size comes back in the returned data, with 3 used if the extra is absent. The
			// picture comes from the static posicion.
			record.putExtra("nivel", data.getIntExtra("nivel", 3));
			record.putExtra("foto", posicion);
			startActivity(record);
		}
		// A solve may have unlocked the next picture.
		((BaseAdapter) g.getAdapter()).notifyDataSetChanged();
	}

	public class ImageAdapter extends BaseAdapter 
	{
		private final Context mContext;
		private final int mGalleryItemBackground;

		public ImageAdapter(Context c) 
		{
			mContext = c;
			// Reads galleryItemBackground from the theme. A missing value gives 0, which
			// setBackgroundResource treats as no background.
			TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
			mGalleryItemBackground = a.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 0);
			a.recycle();
		}

		public int getCount() 
		{
			return DraggableLogic.mImageIds.length;
		}

		public Object getItem(int position) 
		{
			return position;
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ImageView i = new ImageView(mContext);
			// The locked check against ultimo is made on each call, so notifyDataSetChanged after
			// a solve redraws a newly unlocked picture.
			i.setImageResource(position > ultimo ? R.drawable.unsolved : DraggableLogic.mImageIds[position]);
			i.setScaleType(ImageView.ScaleType.FIT_XY);
			i.setLayoutParams(new Gallery.LayoutParams(150, 150));
			i.setBackgroundResource(mGalleryItemBackground);
			return i;
		}
	}
}
