/*
 * Runs Gallery1 under Robolectric with "ultimo" stored as 1, so pictures 0 and 1 are open and
 * picture 2 onward is locked. The tests check the image each position shows and the refusal of a
 * locked click. They also check the extras of the started puzzle, and that the record screen opens
 * only when the result carries mejora "1".
 */
package com.sellarix.puzzlegames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Gallery;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Gallery1Test {
	private Gallery1 gallery1;
	private Gallery gallery;

	@Before
	public void startWithTwoPicturesUnlocked() {
		// commit writes the value before the activity is built, because onCreate reads "ultimo"
		// from it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("ultimo", 1).commit();
		gallery1 = Robolectric.buildActivity(Gallery1.class).setup().get();
		gallery = gallery1.findViewById(R.id.gallery);
	}

	private int shownPicture(int position) {
		// Calls getView directly and reads which resource the resulting drawable was made from.
		ImageView item = (ImageView) gallery.getAdapter().getView(position, null, gallery);
		return shadowOf(item.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsThePictureListInOrderAndLocksThoseAfterUltimo() {
		assertEquals(DraggableLogic.mImageIds.length, gallery.getAdapter().getCount());
		assertEquals(R.drawable.seethroug, shownPicture(0));
		assertEquals(R.drawable.alexandra, shownPicture(1));
		assertEquals(R.drawable.unsolved, shownPicture(2));
	}

	@Test
	public void aLockedPictureIsRefused() {
		// The click listener uses only the position, so a null view is enough.
		gallery.performItemClick(null, 2, 2);
		assertEquals("Solve the previous pictures first", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(gallery1).getNextStartedActivity());
	}

	/**
	 * The choice is an index in the dialog's item order, which decides both the size and the mode.
	 */
	private Intent play(int position, int choice) {
		gallery.performItemClick(null, position, position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		return shadowOf(gallery1).getNextStartedActivity();
	}

	@Test
	public void anUnlockedPictureStartsThePuzzleWithTheChosenBoardAndMode() {
		// For index 4, the size is 3 + 4 % 3 = 4 and the mode is 4 / 3 = 1.
		Intent started = play(1, 4); // 4x4 Slide
		assertEquals(DraggableLogic.class.getName(), started.getComponent().getClassName());
		assertEquals(4, started.getIntExtra("nivel", 0));
		assertEquals(1, started.getIntExtra("modo", 0));
		assertEquals(1, Gallery1.posicion);
		assertEquals(1, Gallery1.modo);
	}

	@Test
	public void anImprovedResultOpensTheRecordPostingAndAnotherDoesNot() {
		Intent puzzle = play(1, 2); // 5x5 Swap
		// mejora "0" starts nothing.
		shadowOf(gallery1).receiveResult(puzzle, Activity.RESULT_OK, new Intent(puzzle).putExtra("mejora", "0"));
		assertNull(shadowOf(gallery1).getNextStartedActivity());

		puzzle = play(1, 2);
		// The notifyDataSetChanged in onActivityResult then lets picture 2 show its own drawable.
		Gallery1.ultimo = 2; // as the solve raises it
		shadowOf(gallery1).receiveResult(puzzle, Activity.RESULT_OK, new Intent(puzzle).putExtra("mejora", "1"));
		Intent record = shadowOf(gallery1).getNextStartedActivity();
		assertEquals(suberecord.class.getName(), record.getComponent().getClassName());
		// The size 5 comes back through the returned data, and foto 1 comes from posicion.
		assertEquals(5, record.getIntExtra("nivel", 0));
		assertEquals(1, record.getIntExtra("foto", -1));
		assertEquals(R.drawable.verona, shownPicture(2));
	}
}
