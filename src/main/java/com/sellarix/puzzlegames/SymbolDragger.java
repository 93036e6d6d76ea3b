package com.sellarix.puzzlegames;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;

import java.util.Random;

/**
 * Sliding-tile puzzle view. Panel i always draws the image piece cut at grid slot i, while
 * orden[i] holds the slot it currently occupies. The puzzle is solved once every panel is back at
 * its own slot.
 */
public class SymbolDragger extends View {

	static final int BACKGROUND_COLOR = Color.argb(255, 0, 0, 0);
	static final int HEADER_COLOR = Color.argb(255, 60, 60, 60);
	static final int TEXT_COLOR = Color.argb(255, 255, 255, 255);
	static final int SOLVED_COLOR = Color.argb(255, 200, 0, 200);
	int modo = 0;
	private int indice_slide = 0;
	private Chronometer cronometro;
	private int movimientos = 0;
	boolean en_orden = false;
	private int nivel = 0;
	public boolean modo_reinicio = false;
	private Canvas qcanvas;

	private Drawable[] symbol;
	private float[] X;
	private float[] Y;
	private int numberSymbols;
	private int symbolId;
	private int[] symbolWidth;
	private int[] symbolHeight;
	private float[] lastTouchX;
	private float[] lastTouchY;
	private float[] origenX;
	private float[] origenY;
	private int[] orden;
	private float[] reinicioX;
	private float[] reinicioY;
	private float[] origenreinicioX;
	private float[] origenreinicioY;
	private int[] ordenreinicio;
	private int symbolSelected; // keeps track of which symbol we're moving
	private Paint paint;
	boolean isDragging = false;

	public SymbolDragger(Context context, float[] symbolX, float[] symbolY,
			int symbolId) {

		super(context);
		modo = DraggableLogic.modo;
		// The caller's arrays are kept, not copied. The offsets and the shuffle below change
		// symbolX/symbolY for the caller too.
		this.X = symbolX;
		this.Y = symbolY;
		this.symbolId = symbolId; // resource id of our symbol bitmap
		this.numberSymbols = symbolX.length; // # of symbols (panels) based on the length of the X array
		int hh = DraggableLogic.hh;
		int ww = DraggableLogic.ww;
		nivel = DraggableLogic.NIVEL;

		Bitmap babe_tmp;
		Bitmap babe = BitmapFactory.decodeResource(this.getResources(), symbolId);
		Bitmap babe2 = Bitmap.createScaledBitmap(babe, ww, hh, true);
		babe.recycle();
	

		// Create each symbol from cutting the initial bitmap in nivel^2 symbols
		// -> nivel^2 drawables and some initial values for following arrays - panels
		// symbolX, symbolY, orden, etc.
		symbol = new Drawable[numberSymbols];
		symbolWidth = new int[numberSymbols];
		symbolHeight = new int[numberSymbols];
		lastTouchX = new float[numberSymbols];
		lastTouchY = new float[numberSymbols];
		origenX = new float[numberSymbols];
		origenY = new float[numberSymbols];
		orden = new int[numberSymbols];
		reinicioX = new float[numberSymbols];
		reinicioY = new float[numberSymbols];
		origenreinicioX = new float[numberSymbols];
		origenreinicioY = new float[numberSymbols];
		ordenreinicio = new int[numberSymbols];

		int i;
		for (i = 0; i < numberSymbols; i++) { // for each of the symbols
			// Each piece is 5 px smaller than its grid cell, leaving a gap. createBitmap needs x +
			// width and y + height to stay inside babe2, so the given coordinates must be cell
			// origins within ww x hh.
			babe_tmp = Bitmap.createBitmap(babe2, (int) symbolX[i], (int) symbolY[i], ww / nivel - 5, hh / nivel - 5);
			BitmapDrawable subbabe = new BitmapDrawable(context.getResources(), babe_tmp);
			symbol[i] = subbabe;

			symbolWidth[i] = symbol[i].getIntrinsicWidth();
			symbolHeight[i] = symbol[i].getIntrinsicHeight();
			symbol[i].setBounds(0, 0, symbolWidth[i], symbolHeight[i]);
			orden[i] = i; // regular (clean up panels) order by increasing number
			// Pieces are drawn 6 px right and 8 px down from where they were cut. origenX/Y are
			// the resting spots a drag snaps back to.
			origenX[i] = symbolX[i] + 6;
			origenY[i] = symbolY[i] + 8;
			symbolX[i] = symbolX[i] + 6;
			symbolY[i] = symbolY[i] + 8;
		}

		babe2.recycle();

		// all the panels are in their initial position

		// Shuffle symbols with a seed fixed per level
		Random rgen = new Random(R.array.semillas + Gallery1.posicion);
		for (i = 0; i < orden.length; i++) {
			// Picks a slot from i to n-1. For example, with 9 panels and i = 7 the result is 7 or
			// 8. orden, the resting spots and the live positions are swapped together so they stay
			// aligned.
			int randomPosition = i + rgen.nextInt(31134) % (orden.length - i);
			int temp = orden[i];
			orden[i] = orden[randomPosition];
			orden[randomPosition] = temp;
			float tmpX = origenX[i];
			float tmpY = origenY[i];
			origenX[i] = origenX[randomPosition];
			origenY[i] = origenY[randomPosition];
			origenX[randomPosition] = tmpX;
			origenY[randomPosition] = tmpY;
			float tmpXX = symbolX[i];
			float tmpYY = symbolY[i];
			symbolX[i] = symbolX[randomPosition];
			symbolY[i] = symbolY[randomPosition];
			symbolX[randomPosition] = tmpXX;
			symbolY[randomPosition] = tmpYY;

			reinicioX[i] = symbolX[i];
			reinicioY[i] = symbolY[i];
			origenreinicioX[i] = origenX[i];
			origenreinicioY[i] = origenY[i];
		}

		// The restart copy is taken only after the shuffle has finished.
		for (i = 0; i < orden.length; i++) { // keep the shuffled layout for restart
			reinicioX[i] = symbolX[i];
			reinicioY[i] = symbolY[i];
			origenreinicioX[i] = origenX[i];
			origenreinicioY[i] = origenY[i];
			ordenreinicio[i] = orden[i];

			// In slide mode the panel that starts at slot 0 is faded and acts as the empty tile.
			// indice_slide tracks that tile's slot.
			if (orden[i] == 0 && modo == 1) {
				symbol[i].setAlpha(20); // lowest up to 255
				indice_slide = 0;
			}
		}

	
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(14.0F);
		paint.setStrokeWidth(0.0F);
	}

	void restart() {
		// Once solved, onDraw has dropped the pieces, so there is no board to put back.
		if (modo_reinicio) {
			return;
		}
		for (int i = 0; i < orden.length; i++) {
			X[i] = reinicioX[i];
			Y[i] = reinicioY[i];
			origenX[i] = origenreinicioX[i];
			origenY[i] = origenreinicioY[i];
			orden[i] = ordenreinicio[i];
		}
		movimientos = 0;
		en_orden = false;
		modo_reinicio = false;
		isDragging = false;
		symbolSelected = 0;
		DraggableLogic.restart();
		// The restored layout puts the faded panel back at slot 0.
		indice_slide = 0;

		invalidate();
	}

	// true if the move is not allowed in slide mode (not the empty panel or not adjacent)
	boolean error_comprobar_slide(int ord_symbolSelectedENCIMA,
			int ord_symbolSelected) {
		boolean error_comprobar = false;
		// The drop target must be the empty tile. Any other target is refused without checking
		// adjacency.
		if (ord_symbolSelectedENCIMA != indice_slide) {
			error_comprobar = true;
		} else {
			
			// Each string lists the neighbour slots of one grid slot, one character per slot.
			// Slots 10 to 24 are written A to O, so a single-character contains() cannot mistake
			// "1" for part of "13".
			String[] distancia = new String[9];
			String[] distancia4 = new String[16];
			String[] distancia5 = new String[25];

			distancia[0] = "13";
			distancia[1] = "024";
			distancia[2] = "15";
			distancia[3] = "046";
			distancia[4] = "1357";
			distancia[5] = "248";
			distancia[6] = "37";
			distancia[7] = "468";
			distancia[8] = "57";

			distancia4[0] = "14";
			distancia4[1] = "025";
			distancia4[2] = "136";
			distancia4[3] = "27";
			distancia4[4] = "058";
			distancia4[5] = "1469";
			distancia4[6] = "257A";
			distancia4[7] = "36B";
			distancia4[8] = "49C";
			distancia4[9] = "58AD";
			distancia4[10] = "69BE";
			distancia4[11] = "7AF";
			distancia4[12] = "8D";
			distancia4[13] = "9CE";
			distancia4[14] = "ADF";
			distancia4[15] = "BE";

			distancia5[0] = "15";
			distancia5[1] = "026";
			distancia5[2] = "137";
			distancia5[3] = "248";
			distancia5[4] = "39";
			distancia5[5] = "06A";
			distancia5[6] = "157B";
			distancia5[7] = "268C";
			distancia5[8] = "379D";
			distancia5[9] = "48E";
			distancia5[10] = "5BF";
			distancia5[11] = "6ACG";
			distancia5[12] = "7BDH";
			distancia5[13] = "8CEI";
			distancia5[14] = "9DJ";
			distancia5[15] = "AGK";
			distancia5[16] = "BFHL";
			distancia5[17] = "CGIM";
			distancia5[18] = "DHJN";
			distancia5[19] = "EIO";
			distancia5[20] = "FL";
			distancia5[21] = "GKM";
			distancia5[22] = "HLN";
			distancia5[23] = "IMO";
			distancia5[24] = "JN";

			// adjacency table matching the grid size
			String[] vecinos = distancia;
			// Any count other than 16 or 25 uses the 3x3 table.
			if (numberSymbols == 16) {
				vecinos = distancia4;
			} else if (numberSymbols == 25) {
				vecinos = distancia5;
			}

			String tmp = "";
			// This uses the same encoding as the tables, so 10 becomes "A", 11 becomes "B", and so
			// on.
			if (ord_symbolSelected > 9) {
				switch (ord_symbolSelected) {
				case 10:
					tmp = "A";
					break;
				case 11:
					tmp = "B";
					break;
				case 12:
					tmp = "C";
					break;
				case 13:
					tmp = "D";
					break;
				case 14:
					tmp = "E";
					break;
				case 15:
					tmp = "F";
					break;
				case 16:
					tmp = "G";
					break;
				case 17:
					tmp = "H";
					break;
				case 18:
					tmp = "I";
					break;
				case 19:
					tmp = "J";
					break;
				case 20:
					tmp = "K";
					break;
				case 21:
					tmp = "L";
					break;
				case 22:
					tmp = "M";
					break;
				case 23:
					tmp = "N";
					break;
				case 24:
					tmp = "O";
					break;
				}
			} else {
				tmp = String.valueOf(ord_symbolSelected);
			}
			error_comprobar = !vecinos[ord_symbolSelectedENCIMA].contains(tmp);
		}
		return error_comprobar;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// check for action
		final int action = event.getAction();

		// puzzle solved: touches are left to the default handling
		if (modo_reinicio) {
			super.onTouchEvent(event);
			return false;
		}

		switch (action) {

		case MotionEvent.ACTION_DOWN:
			isDragging = false;
			final float x = event.getX();
			final float y = event.getY();

			symbolSelected = -1;
			// see which symbol we're go to move, or just return false
			for (int i = 0; i < numberSymbols; i++) {
				// easy test -> not found
				if ((x <= X[i]) || (x >= X[i] + symbolWidth[i]) || (y <= Y[i])
						|| (y >= Y[i] + symbolHeight[i])) {
					continue;
				}
				symbolSelected = i;
				break;
			}
			// if touch or moved outside panels does nothing
			if (symbolSelected > -1) {
				// still here: you're selecting a panel
				lastTouchX[symbolSelected] = x;
				lastTouchY[symbolSelected] = y;
			}
			break;

		case MotionEvent.ACTION_UP:
			isDragging = false;
			int symbolSelectedENCIMA = -1;
			float xx = event.getX();
			float yy = event.getY();

			//see if touch was over any other panel
			for (int i = 0; i < numberSymbols; i++) {

				if ((xx <= X[i]) || (xx >= X[i] + symbolWidth[i]) || (yy <= Y[i])
						|| (yy >= Y[i] + symbolHeight[i])) {
					continue;
				}
				if (symbolSelected != i) {
					symbolSelectedENCIMA = i;
					break;
				}
			}

			// if touch or moved outside panels does nothing
			if (symbolSelected == -1) {
				return false;
			}

			
			if (symbolSelected > -1 && symbolSelectedENCIMA > -1) {
				// sees an adjacent panel on the index orden (Slide panels allowed)
				// if slide panels is on and the error check is true, the panel you are 
				// moving doesn't move
				if ((modo == 1)
						&& error_comprobar_slide(orden[symbolSelectedENCIMA],orden[symbolSelected])) {
					X[symbolSelected] = origenX[symbolSelected];// P1->p1
					Y[symbolSelected] = origenY[symbolSelected];
				} else {                     //both options standard and slide allowed are the same
					
					// The target's resting spot is truncated to whole pixels before both panels
					// and their slots are exchanged.
					int tmpX = (int) origenX[symbolSelectedENCIMA];
					int tmpY = (int) origenY[symbolSelectedENCIMA];
					X[symbolSelectedENCIMA] = origenX[symbolSelected];
					Y[symbolSelectedENCIMA] = origenY[symbolSelected];
					X[symbolSelected] = tmpX;
					Y[symbolSelected] = tmpY;
					
					origenX[symbolSelectedENCIMA] = origenX[symbolSelected];
					origenY[symbolSelectedENCIMA] = origenY[symbolSelected];
					origenX[symbolSelected] = tmpX;
					origenY[symbolSelected] = tmpY;
					
					int tmp_orden = orden[symbolSelectedENCIMA];
					orden[symbolSelectedENCIMA] = orden[symbolSelected];
					orden[symbolSelected] = tmp_orden;

					movimientos++;
					// After the swap the empty tile sits at the dragged panel's old slot. This is
					// also updated in free-swap mode, where it has no effect.
					indice_slide = orden[symbolSelectedENCIMA];
				}

			} else { // released outside panels and adjacency doesn't matter -> return
						// panel
				X[symbolSelected] = origenX[symbolSelected];
				Y[symbolSelected] = origenY[symbolSelected];
			}

			invalidate();
			// Because orden is a permutation of 0..n-1, a strictly increasing order can only be
			// 0,1,2,... With a single panel the loop is skipped and the puzzle counts as solved.
			int inicial = orden[0];
			en_orden = true; // checks if puzzle was solved or not
			for (int j = 1; j < numberSymbols; j++) {
				if (inicial < orden[j]) {
					inicial = orden[j];
					en_orden = true;
				} else {
					en_orden = false;
					break;
				}
			}

			break;

		case MotionEvent.ACTION_MOVE:

			//common freedom for moving the panel anywhere around
			if (symbolSelected > -1) {
				isDragging = true;
				final float movex = event.getX();
				final float movey = event.getY();
				// Moving by the delta from the last event keeps the grab offset, so the panel does
				// not jump to the finger.
				final float dx = movex - lastTouchX[symbolSelected];
				final float dy = movey - lastTouchY[symbolSelected];
				X[symbolSelected] += dx;
				Y[symbolSelected] += dy;
				lastTouchX[symbolSelected] = movex;
				lastTouchY[symbolSelected] = movey;
				invalidate(); // redraws
			} // if (-1) swipes, cancelled touch... ignored
			break;
		}
		return true;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		qcanvas = canvas;

		// Draw background (stats, info, options) and keep track of whether puzzle
		// solved or not
		boolean solucionado = drawBackground(paint, canvas);

		if (!solucionado) {
			// Draw symbols at their new positions
			for (int i = 0; i < numberSymbols; i++) {
				canvas.save();
				canvas.translate(X[i], Y[i]);
				symbol[i].draw(canvas);
				canvas.restore();
			}
			// draw the selected symbol again so it stays on top of the others; symbolSelected is
			// -1 after a touch outside every panel, and then nothing is selected
			if (symbolSelected > -1) {
				canvas.save();
				canvas.translate(X[symbolSelected], Y[symbolSelected]);
				symbol[symbolSelected].draw(canvas);
				canvas.restore();
			}
		} else {	
			// Once solved, the pieces are dropped and the whole image is drawn in their place.
			for (int i = 0; i < numberSymbols; i++) {
				symbol[i] = null;
			}

			System.gc();
			
			int hh = DraggableLogic.hh;
			int ww = DraggableLogic.ww;
			
			Bitmap babe = BitmapFactory.decodeResource(this.getResources(), symbolId);
			Bitmap babe2 = Bitmap.createScaledBitmap(babe, ww, hh, true);
			canvas.drawBitmap(babe2, 7, 5, paint);
			
			DraggableLogic.stop(); // stops chronometer

			paint.setColor(SOLVED_COLOR);
			final float ts = paint.getTextSize();
			paint.setTextSize(ts + 6);

			paint.setColor(BACKGROUND_COLOR);
			canvas.drawRect(0, getHeight() - 60, getWidth(), getHeight() - 30,
					paint);

			paint.setTextSize(ts + 2);
			paint.setColor(SOLVED_COLOR);
			canvas.drawText("Touch her to choose a new game", getWidth() / 5,
					getHeight() - 42, paint);
			paint.setTextSize(ts);
			// From here on, onTouchEvent ignores gestures.
			modo_reinicio = true;
		}
	}

	private boolean drawBackground(Paint paint, Canvas canvas) {
		if (isDragging) {
			paint.setColor(TEXT_COLOR);
		}

		paint.setColor(HEADER_COLOR);
		canvas.drawRect(0, getHeight() - 30, getWidth(), getHeight(), paint);
		paint.setColor(TEXT_COLOR);
		canvas.drawText("Moves: " + String.valueOf(movimientos), 5,
				getHeight() - 10, paint);
		canvas.drawText("Level: " + String.valueOf(Gallery1.posicion + 1),
				getWidth() - 70, getHeight() - 10, paint);
		canvas.drawText("Seconds: " + String.valueOf(DraggableLogic.timer),
				getWidth() / 2 - 65, getHeight() - 10, paint);

		boolean solucionado;
		if (en_orden) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getContext());
			SharedPreferences.Editor prefEditor = prefs.edit();
			// Best-score keys are per grid size and level, for example "n3p0t" for time and
			// "n3p0m" for moves. Slide mode adds an "s" prefix so the two modes keep separate
			// records.
			String clave_tiempo = "n" + String.valueOf(nivel) + "p"
					+ String.valueOf(Gallery1.posicion) + "t";
			String clave_movimientos = "n" + String.valueOf(nivel) + "p"
					+ String.valueOf(Gallery1.posicion) + "m";
			if (modo == 1) {
				clave_tiempo = "s" + clave_tiempo;
				clave_movimientos = "s" + clave_movimientos;
			}
			Log.d("TAG", "esc " + clave_tiempo);
			
			// Only a solve of the furthest level reached unlocks the next one.
			if (Gallery1.posicion >= Gallery1.ultimo) {
				Gallery1.ultimo++;
			}
			// phone app_pref save
			prefEditor.putInt("ultimo", Gallery1.ultimo);
			// A missing record reads as 1000, so the first result below 1000 is stored.
			long mejor_tiempo = prefs.getLong(clave_tiempo, 1000L);
			int mejores_movimientos = prefs.getInt(clave_movimientos, 1000);
			// if lower best it's saved in the phone
			if (DraggableLogic.timer < mejor_tiempo) {
				prefEditor.putLong(clave_tiempo, DraggableLogic.timer);
				DraggableLogic.ha_mejorado = true;
			}
			if (movimientos < mejores_movimientos) {
				prefEditor.putInt(clave_movimientos, movimientos);
				DraggableLogic.ha_mejorado = true;
			}

			prefEditor.commit();
			solucionado = true;
		} else {
			solucionado = false;
		}
		return solucionado;
	}

	public Bundle saveState() {
		Bundle map = new Bundle();
		map.putInt("queimagen", DraggableLogic.posicion);
		map.putFloatArray("X", X);
		map.putFloatArray("Y", Y);
		map.putInt("numberSymbols", numberSymbols);
		map.putInt("symbolIndex", symbolId);
		map.putIntArray("symbolWidth", symbolWidth);
		map.putIntArray("symbolHeight", symbolHeight);
		map.putFloatArray("lasttouchX", lastTouchX);
		map.putFloatArray("lasttouchY", lastTouchY);
		map.putFloatArray("origenX", origenX);
		map.putFloatArray("origenY", origenY);
		map.putIntArray("orden", orden);
		map.putInt("movimientos", movimientos);
		map.putInt("modo", modo);
		map.putInt("indice_slide", indice_slide);
		return map;
	}

	/**
	 * Keys must match those written in saveState, including the lower-case "lasttouchX" and
	 * "lasttouchY".
	 */
	public void restoreState(Bundle icicle) {
		X = icicle.getFloatArray("X");
		Y = icicle.getFloatArray("Y");
		numberSymbols = icicle.getInt("numberSymbols");
		symbolId = icicle.getInt("symbolIndex");
		symbolWidth = icicle.getIntArray("symbolWidth");
		symbolHeight = icicle.getIntArray("symbolHeight");
		lastTouchX = icicle.getFloatArray("lasttouchX");
		lastTouchY = icicle.getFloatArray("lasttouchY");
		origenX = icicle.getFloatArray("origenX");
		origenY = icicle.getFloatArray("origenY");
		orden = icicle.getIntArray("orden");
		movimientos = icicle.getInt("movimientos");
		modo = icicle.getInt("modo");
		indice_slide = icicle.getInt("indice_slide");
	}

}
