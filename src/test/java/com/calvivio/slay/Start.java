package com.calvivio.slay;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start under Robolectric (left out of the test run): the island screen launched
 * as Android launches it, drawn into target/island-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Host.bindDatabase();
		IslandActivity activity = Host.launch().get();
		File out = new File("target/island-screen.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			Host.draw(activity).compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println(out.getAbsolutePath());
	}
}
