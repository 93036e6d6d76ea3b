/*
 * Drives DraggableLogic under Robolectric by starting it with the same "nivel" and "modo" extras
 * that Gallery1 sends, and by dispatching touches to the SymbolDragger board inside R.id.poyas2.
 * The board's saveState bundle is how the tests read its state. orden maps each piece index to the
 * slot it rests in. origenX and origenY give each piece's home, and X gives where it is drawn.
 * movimientos counts moves, and indice_slide is the empty tile's slot. The helpers build on one
 * another: slots feeds drag, drag feeds slide, and all three feed solve.
 */
package com.sellarix.puzzlegames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The puzzle as Gallery1 starts it: moves are made with touches on the board. */
@RunWith(RobolectricTestRunner.class)
public class DraggableLogicTest {
	/**
	 * start replaces this controller, so after a second start every helper works on the new
	 * activity's board.
	 */
	private ActivityController<DraggableLogic> controller;
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private DraggableLogic start(int nivel, int modo) {
		// These fields are static and outlive each activity. A leftover timer would break the
		// "Seconds: 0" check, and a leftover ultimo would change the unlock checks.
		Gallery1.posicion = 0;
		Gallery1.ultimo = 0;
		DraggableLogic.timer = 0;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DraggableLogic.class)
				.putExtra("nivel", nivel).putExtra("modo", modo);
		controller = Robolectric.buildActivity(DraggableLogic.class, intent).setup();
		return controller.get();
	}

	private SymbolDragger board() {
		return (SymbolDragger) ((ViewGroup) controller.get().findViewById(R.id.poyas2)).getChildAt(0);
	}

	private Bundle state() {
		return board().saveState();
	}

	/** A copy: the saved state holds the board's own arrays. */
	private int[] orden() {
		return state().getIntArray("orden").clone();
	}

	/** The piece resting at the slot. */
	private int indexAt(int slot) {
		int[] orden = orden();
		// A reverse lookup through orden. It returns -1 when no piece rests at the slot.
		for (int i = 0; i < orden.length; i++) {
			if (orden[i] == slot) {
				return i;
			}
		}
		return -1;
	}

	/** Where the piece resting at each slot is drawn, by slot. */
	private float[][] slots() {
		Bundle state = state();
		int[] orden = state.getIntArray("orden");
		float[][] at = new float[orden.length][];
		for (int i = 0; i < orden.length; i++) {
			// The array is indexed by slot, not by piece. For example, with orden {2,0,1}, piece 0
			// rests at slot 2, so at[2] holds piece 0's home.
			at[orden[i]] = new float[] { state.getFloatArray("origenX")[i], state.getFloatArray("origenY")[i] };
		}
		return at;
	}

	private void touch(int action, float x, float y) {
		// Every touch is shifted 20 right and 20 down from the given point. The pick-up and the
		// drop both get the same shift.
		board().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x + 20, y + 20, 0));
	}

	private void drag(int fromSlot, float[] to) {
		float[] from = slots()[fromSlot];
		touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
		touch(MotionEvent.ACTION_MOVE, to[0], to[1]);
		touch(MotionEvent.ACTION_UP, to[0], to[1]);
	}

	private void drag(int fromSlot, int toSlot) {
		drag(fromSlot, slots()[toSlot]);
	}

	/** Slides the pieces at the given slots, one after another, into the empty tile. */
	private void slide(int... fromSlots) {
		for (int from : fromSlots) {
			// indice_slide is re-read on each step, because each slide moves the empty tile into
			// the slot the piece just left.
			drag(from, state().getInt("indice_slide"));
		}
	}

	private String drawn() {
		// A 320x400 canvas is large enough to take the board's footer. The shadow canvas records
		// each text the board draws, and this method returns those texts one per line.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888));
		board().draw(canvas);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
			text.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('\n');
		}
		return text.toString();
	}

	@Test
	public void swapModeSwapsTwoPiecesAndPutsBackAPieceDroppedOutside() {
		start(3, 0);
		int[] orden = orden();
		drag(0, 1);
		int[] swapped = orden();
		for (int i = 0; i < orden.length; i++) {
			// Only the pieces at slots 0 and 1 trade slots; every other piece keeps its slot.
			assertEquals(orden[i] == 0 ? 1 : orden[i] == 1 ? 0 : orden[i], swapped[i]);
		}
		assertEquals(1, state().getInt("movimientos"));
		String footer = drawn();
		assertTrue(footer, footer.contains("Moves: 1") && footer.contains("Seconds: 0") && footer.contains("Level: 1"));

		float[] home = slots()[2];
		// (5,330) lies below the board. The piece goes back to its home, orden is unchanged, and
		// no move is counted.
		drag(2, new float[] { 5, 330 });
		assertArrayEquals(swapped, orden());
		assertEquals(home[0], state().getFloatArray("X")[indexAt(2)], 0);
		assertEquals(1, state().getInt("movimientos"));

		float[] x = state().getFloatArray("X").clone();
		// Nothing is picked up here, so the later move must leave every X untouched. drawn() makes
		// sure a draw happens in between.
		touch(MotionEvent.ACTION_DOWN, 5, 330); // below the board: no piece is picked up
		drawn();
		touch(MotionEvent.ACTION_MOVE, 50, 50);
		assertArrayEquals(x, state().getFloatArray("X"), 0);
	}

	@Test
	public void slideModeMovesOnlyAPieceNextToTheEmptyTile() {
		start(3, 1);
		// After sliding slot 1, the empty tile sits at slot 1, so it started at slot 0.
		slide(1);
		assertEquals(1, state().getInt("movimientos"));
		assertEquals(1, state().getInt("indice_slide"));
		int[] orden = orden();
		// On a 3x3 board, slot 3 is diagonal to slot 1.
		drag(3, 1); // diagonal to the empty tile
		drag(4, 5); // onto a piece that is not the empty tile
		assertArrayEquals(orden, orden());
		assertEquals(slots()[3][0], state().getFloatArray("X")[indexAt(3)], 0);
		assertEquals(1, state().getInt("movimientos"));

		start(4, 1);
		// On a 4x4 board, the empty tile goes 0, 1, 5, 9, 13, 14, and each step is a neighbour of
		// the one before. On a 5x5 board, the later path 0, 1, 2, 7, 12, 13 works the same way.
		// Each path counts 5 moves.
		slide(1, 5, 9, 13, 14);
		assertEquals(5, state().getInt("movimientos"));
		start(5, 1);
		slide(1, 2, 7, 12, 13);
		assertEquals(5, state().getInt("movimientos"));
	}

	/** Solves the board in one move from where a recreation would put it, then touches the screen. */
	private String solve(int modo) {
		start(3, modo);
		Bundle state = state();
		int empty = indexAt(0);
		// Takes the neighbour in the same row: to the right, unless the slot is in the last
		// column, where it takes the left. For example, 2 gives 1 and 4 gives 5.
		int next = empty % 3 == 2 ? empty - 1 : empty + 1;
		float[][] at = slots();
		int[] orden = state.getIntArray("orden");
		float[] x = new float[orden.length];
		float[] y = new float[orden.length];
		for (int i = 0; i < orden.length; i++) {
			// Only pieces empty and next trade slots; every other piece rests at its own slot.
			// Positions and homes are taken from those slots.
			orden[i] = i == empty ? next : i == next ? empty : i;
			x[i] = at[orden[i]][0];
			y[i] = at[orden[i]][1];
		}
		state.putIntArray("orden", orden);
		state.putFloatArray("X", x);
		state.putFloatArray("Y", y);
		state.putFloatArray("origenX", x.clone());
		state.putFloatArray("origenY", y.clone());
		state.putInt("indice_slide", next);
		// Loads the edited bundle, which leaves the board one move from solved with the empty tile
		// at next.
		board().restoreState(state);

		// Moves the piece at slot empty into the empty tile, which leaves every piece at the slot
		// equal to its index.
		drag(empty, next);
		drawn();
		// Once the puzzle is solved, a touch finishes the activity. The result intent carries
		// mejora.
		controller.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		assertTrue(controller.get().isFinishing());
		return shadowOf(controller.get()).getResultIntent().getStringExtra("mejora");
	}

	@Test
	public void solvingStoresTheBestUnlocksTheNextPictureAndReturnsMejora() {
		assertEquals("1", solve(0));
		// Keys join the board size and the picture, for example n3p0 for a 3x3 board of picture 0.
		// One move and 0 seconds are stored, and ultimo rises to 1.
		assertEquals(1, prefs.getInt("n3p0m", -1));
		assertEquals(0L, prefs.getLong("n3p0t", -1));
		assertEquals(1, Gallery1.ultimo);
		assertEquals(1, prefs.getInt("ultimo", 0));
		// An equal second solve is no improvement.
		assertEquals("0", solve(0));

		assertEquals("1", solve(1));
		// Slide bests use keys starting with "s", so the first slide solve counts as an
		// improvement even though a swap best exists.
		assertEquals(1, prefs.getInt("sn3p0m", -1));
	}

	@Test
	public void restartPutsTheBoardBackWithNoMovesAndTheClockAtZero() {
		DraggableLogic puzzle = start(3, 0);
		int[] orden = orden();
		drag(0, 1);
		// The timer is set to 5 so that the reset to 0 can be seen. Menu item 1 restarts the game,
		// and idle runs the work it posts.
		DraggableLogic.timer = 5;
		shadowOf(puzzle).clickMenuItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(orden, orden());
		assertEquals(0, state().getInt("movimientos"));
		assertEquals(0, DraggableLogic.timer);

		solve(0);
		// After a solve, menu item 1 leaves the prompt to choose a new game drawn instead.
		shadowOf(controller.get()).clickMenuItem(1);
		assertTrue(drawn().contains("Touch her to choose a new game"));
	}

	@Test
	public void globalRankingOpensThePaginaweb() {
		DraggableLogic puzzle = start(3, 0);
		shadowOf(puzzle).clickMenuItem(2);
		Intent page = shadowOf(puzzle).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(Uri.parse(puzzle.getString(R.string.paginaweb)), page.getData());
	}

	@Test
	public void backAsksBeforeLeaving() {
		DraggableLogic puzzle = start(3, 0);
		puzzle.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(puzzle.isFinishing());
		puzzle.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(puzzle.isFinishing());

		// After destroy, 5 seconds of main-looper time must not move the timer.
		controller.pause().stop().destroy();
		long seconds = DraggableLogic.timer;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(seconds, DraggableLogic.timer);
	}

	@Test
	public void recreationKeepsPiecesMovesModeAndTheEmptyTile() {
		start(3, 1);
		slide(1);
		int[] orden = orden();
		// Recreating saves and restores the board. slide(2) still works afterwards, which shows
		// that indice_slide survived, since slot 2 is next to slot 1.
		controller.recreate();
		assertArrayEquals(orden, orden());
		assertEquals(1, state().getInt("movimientos"));
		assertEquals(1, state().getInt("modo"));
		slide(2);
		assertEquals(2, state().getInt("movimientos"));
	}

	@Test
	public void thePuzzleScreenAsksForAnAd() {
		// "Ad" is the text that the ad view's requestFreshAd sets.
		assertEquals("Ad", ((TextView) start(3, 0).findViewById(R.id.ad)).getText().toString());
	}
}
