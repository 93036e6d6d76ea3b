/*
 * Runs one puzzle round: it reads two ints from the launching intent, takes the picked picture
 * from Gallery1's position, builds a NIVEL by NIVEL grid of cell origins on a square board one
 * screen width wide, and hands both to a SymbolDragger view. A long countdown timer ticks once a
 * second, writing elapsed seconds into the static timer and redrawing the view. The start time
 * also goes to default shared preferences. Static fields carry state past this instance, and stop
 * and restart use the timer made in onCreate, so they need onCreate to have run first.
 */
package com.sellarix.puzzlegames;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.admob.android.ads.AdView;

public class DraggableLogic extends Activity 
{
	private Bundle mSavedInstanceState;
	public static int modo = 0;
	public static int hh = 0;
	public static int ww = 0;
	/**
	 * Side count of the grid; onCreate divides by it, so it must be above zero.
	 */
	public static int NIVEL = 0;
	/**
	 * Bottom pixel row of the board; see the example in onCreate.
	 */
	public static int Fila_final = 0;
	public static CountDownTimer ncdTimer;
	static AdView adView;
	public static int posicion = 0;

         // The picture list, shared with the gallery of Gallery1.
         // Gallery positions map to this array by order, so inserting or removing an entry shifts
         // every later picture; some pictures appear twice.
         static final int[] mImageIds = {
     			R.drawable.seethroug, R.drawable.alexandra,
      			R.drawable.verona, R.drawable.redhead,
      			R.drawable.asianurse, R.drawable.maria,
      			R.drawable.jenna, R.drawable.zoe,
      			R.drawable.alina, R.drawable.martha,
      			R.drawable.brunette_police, R.drawable.monicca,
      			R.drawable.denise, R.drawable.miss,
      			R.drawable.pinup, R.drawable.girls,
      			R.drawable.lauren, R.drawable.amy,
      			R.drawable.martha2, R.drawable.car, 
      			R.drawable.mirror, R.drawable.pinup2,
      			R.drawable.bike, R.drawable.chacha,
      			R.drawable.costume, R.drawable.seethroug,
      			R.drawable.alexandra, R.drawable.verona,
      			R.drawable.bed, R.drawable.cintura,
      			R.drawable.retro1, R.drawable.zoe2,
      			
      			R.drawable.a1,
      			R.drawable.a2,
      			R.drawable.a3,
      			R.drawable.a4,
      			R.drawable.a5,
      			R.drawable.a6,
      			R.drawable.a7,
      			R.drawable.a8,
      			R.drawable.a9,
      			
      			R.drawable.a10,
      			R.drawable.a11,
      			R.drawable.a12,
      			R.drawable.a13,
      			R.drawable.a14,
       			R.drawable.a15,
 	
       			R.drawable.a27,
      			R.drawable.a28,
      			R.drawable.a29,
      			
      			R.drawable.a30,
      			R.drawable.a31,
      			R.drawable.a32,
      			R.drawable.a33,
      			R.drawable.a34,
      			R.drawable.a35,
      			R.drawable.a36,
      			R.drawable.aa57, 
      			
      			R.drawable.a37,
      			R.drawable.a38,
      			R.drawable.a39,
      			R.drawable.a40,
      			R.drawable.a41,
      			R.drawable.aa58, 
      			
      			R.drawable.a42,
      			R.drawable.a43,
      			R.drawable.a44,
      			R.drawable.a45,
      			R.drawable.a46,
      			R.drawable.a47,
      			
      			R.drawable.aa55, R.drawable.aa56, 
      			R.drawable.aa59, R.drawable.a60, 
      			R.drawable.a61, R.drawable.a62, 
      			R.drawable.a63, R.drawable.a64, 
      			R.drawable.a65, R.drawable.a67, 
      			R.drawable.a68, R.drawable.a69, 
      			R.drawable.a70, R.drawable.a71, 
      			R.drawable.a72, R.drawable.a73, 
      			R.drawable.a74, R.drawable.a75, 
      			R.drawable.a76, R.drawable.a77, 
      			R.drawable.a78, R.drawable.a79	
      	    };

	/**
	 * Key for the view's saved state, written in onSaveInstanceState and read back in onCreate.
	 */
	private static String ICICLE_KEY = "symbol-view";
	private SymbolDragger SDview;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        mSavedInstanceState=savedInstanceState;
        
        Bundle bundel = this.getIntent().getExtras();
        
        // getInt gives 0 for a missing key, and NIVEL 0 would then divide by zero in the
        // Fila_final formula.
        NIVEL = bundel.getInt("nivel");
        modo = bundel.getInt("modo");
        // This index must fall inside mImageIds, or the lookup throws.
        posicion = Gallery1.posicion;
        
        float X[] = new float[NIVEL*NIVEL];
    	float Y[] = new float[NIVEL*NIVEL];
    	
    	 Display display = getWindowManager().getDefaultDisplay();
         hh = display.getHeight();
         ww = display.getWidth();
         // Height is set to width minus 10, so the board is square and the measured height goes
         // unused; the 5-pixel offsets centre it in that margin.
         hh = ww-10;
         ww = ww-10;
         int offset_w = 5;
         int offset_h = 5;
         
         // Example: width 480 and NIVEL 3 give hh 470, then (156*3 - 1) + 5 = 472.
         Fila_final = (((hh/NIVEL) * NIVEL)-1)+offset_h;
    	
    	for (int i = 0; i < NIVEL; i++) 
     	{
     		for (int j = 0; j < NIVEL; j++) 
     		{
     			// Entry NIVEL*i+j takes X from i and Y from j, so consecutive entries run down one
     			// column; with ww 470 and NIVEL 3, i=1 gives 470/3 = 156 in integer division, plus
     			// 5 minus 3, which is 158.
     			X[NIVEL*i+j] = (i * ww) / NIVEL+offset_w-3;
     			Y[NIVEL*i+j] = (j * hh) / NIVEL+offset_h-3;
     		}
     	}

        
        // Check which puzzle ID we should use
        int imageid =  mImageIds[posicion];
        SDview = new SymbolDragger(this, X, Y, imageid);
        SDview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT ,ViewGroup.LayoutParams.FILL_PARENT));
        // The layout must be set before findViewById, or the container would not be found.
        setContentView(R.layout.kk);
        LinearLayout tl = (LinearLayout)findViewById(R.id.poyas2);

        tl.addView(SDview);

        // State is restored only after the view exists, and only for a bundle made in
        // onSaveInstanceState.
        if (savedInstanceState != null) 
        {
        	final Bundle map = savedInstanceState.getBundle(ICICLE_KEY);
	        if (map != null) 
	        {
	        	SDview.restoreState(map);
	        }
        }

        //Add Ad admob
        adView = (AdView)findViewById(R.id.ad);
        if(adView != null)
        	adView.requestFreshAd();

         // 30000000 ms is 30000 seconds; the timer is kept in a static field so stop and restart
         // can reach it.
         ncdTimer =
        	    new CountDownTimer(30000000, 1000) 
        	    {
        	        public void onTick(long millisUntilFinished) 
        	        {
        	            // Elapsed whole seconds; for example 29995000 ms left gives 5.
        	            timer=(30000000-millisUntilFinished)/1000;
        	            SDview.invalidate();
        	        }

        	        public void onFinish() {
        	        }
        	    }.start();
        	    // Reset here because the static value would otherwise carry over from an earlier
        	    // round.
        	    ha_mejorado=false; 	    
        	    
        	   //We read actual time here
        	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        	    SharedPreferences.Editor prefEditor = prefs.edit();
    			Time now = new Time();
    			now.setToNow();
    			// The round's start time in milliseconds, under key tiempo_ini.
    			prefEditor.putLong("tiempo_ini", now.toMillis(true));
    			prefEditor.commit();


    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	stop(); // the static timer would otherwise keep ticking for the dead view
    }
    
    public static boolean ha_mejorado=false;
    static long timer=0;
    
    public static void restart()
    {
    	// CountDownTimer.start counts from the full 30000000 ms again, so the next tick sets timer
    	// back near zero.
    	ncdTimer.start();
    }    
    
    public static void stop()
    {
    	ncdTimer.cancel();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState) 
    {
    	super.onSaveInstanceState(outState);
    	// Pairs with the restore in onCreate under the same key.
    	outState.putBundle(ICICLE_KEY, SDview.saveState());
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) 
    {
    	// Only once the view reports modo_reinicio does a touch end the round, returning extra
    	// mejora as "1" or "0" from ha_mejorado.
    	if(SDview.modo_reinicio==true)
    	{
    		if (ha_mejorado)
    		{
    			setResult(RESULT_OK,getIntent().putExtra("mejora", "1"));
    		}
    		else
    		{
    			setResult(RESULT_OK,getIntent().putExtra("mejora", "0"));    			
    		}
        	finish();
    	}
      // Every touch is consumed, whether or not the round ends.
      return true;
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		boolean accion=true;
		// Back is held behind a confirmation dialog; only OK finishes the activity, and Cancel
		// just closes the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(DraggableLogic.this); 
            alertDialog.setTitle("Leave"); 
            alertDialog.setMessage("Your progress for the current\nlevel will not be saved.\n\nAre you sure you want to leave?\n\n\nHint:\nPressing Home button will\nminimize PuzzleGame and the\nstate is saved");                                 
            alertDialog.setPositiveButton("OK",
            new DialogInterface.OnClickListener(){
             	public void onClick(DialogInterface dialog, int which) 
             	{
             		finish(); //Finalizamos
             	}
            }); 
            alertDialog.setNegativeButton("Cancel", 
            new DialogInterface.OnClickListener(){
             	public void onClick(DialogInterface dialog, int which) 
             	{
             	} 
            });
            alertDialog.show();                
		}	
		else if (keyCode == KeyEvent.KEYCODE_MENU) 
		{
			// Menu goes to the base class so the options menu still opens, and false marks it
			// unhandled; keys other than back and menu return true without reaching the base
			// class.
			super.onKeyDown(keyCode, event);
			accion = false;
		}
		return accion;
    }
  
    
  /**
   * Item ids for the options menu, kept distinct by the plus one.
   */
  private static final int RESTART = Menu.FIRST;
  private static final int RANKING = Menu.FIRST + 1;
  
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		menu.add(0, RESTART, 0, "Restart").setIcon(android.R.drawable.ic_menu_revert).setAlphabeticShortcut('s');
		menu.add(0, RANKING, 1, "Global Ranking").setIcon(android.R.drawable.btn_star).setAlphabeticShortcut('r');
	    return (super.onCreateOptionsMenu(menu));
	}

	 public boolean onOptionsItemSelected(MenuItem item) 
	 {
	     boolean returnValue = true;
	     switch (item.getItemId()) 
	     {
	         case RESTART:
	                 //Relanzamos desde cero
	        	 	SDview.restart();
	                returnValue = true;
	                break;
	         case RANKING:
	        	 	// The address comes from a string resource and opens in whatever app handles
	        	 	// ACTION_VIEW.
	        	 	Uri pagina = Uri.parse(getResources().getString(R.string.paginaweb));
	                Intent paginas = new Intent(Intent.ACTION_VIEW, pagina);
	                startActivity(paginas);
	                returnValue = true;
	                 break;

	         default:
	             // Items other than these two are left to the base class.
	             returnValue = super.onOptionsItemSelected(item);
	             break;
	        }
	    return returnValue;
	   }
}
