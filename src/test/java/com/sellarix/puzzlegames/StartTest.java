/*
 * Finds the launcher activity through the package manager's launch intent instead of naming a
 * class, then starts it with that intent. It checks that the gallery is shown with one item per
 * picture. It then draws the whole decor view into a bitmap at its laid-out size and saves the
 * bitmap as a PNG. Native graphics mode makes the drawing produce real pixels.
 */
package com.sellarix.puzzlegames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Gallery;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Starts the program as its host does, from the manifest's launcher activity, and writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	@SuppressWarnings("unchecked")
	public void launcherShowsTheGallery() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Class.forName returns Class<?>, so this cast is unchecked, hence the suppression.
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(start.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, start).setup().get();

		Gallery gallery = activity.findViewById(R.id.gallery);
		assertTrue(gallery.isShown());
		assertEquals(DraggableLogic.mImageIds.length, gallery.getAdapter().getCount());

		View screen = activity.getWindow().getDecorView();
		// The size comes from layout during setup. createBitmap throws if either side is 0.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The path is relative to the working directory, and the target directory must already
		// exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
