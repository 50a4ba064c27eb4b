package com.ralririo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.example.ralririo.MainActivity;
import com.ralririo.stubs.DeviceSamples;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start: MainActivity launched as the launcher does, on a stand-in device with sample
 * rows, its screen saved to target/screens/start.png. Not part of the test run (run it by name).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws IOException {
		DeviceSamples.addSampleDevice(app);
		MainActivity main = startMain().get();
		File png = new File("target/screens/start.png").getAbsoluteFile();
		save(main.getWindow().getDecorView(), png);
		System.out.println("RalriRio started; the screen is saved in " + png);
	}

	/** Draws a window's views as they are laid out on the screen. */
	public static void save(View decor, File png) throws IOException {
		int width = decor.getResources().getDisplayMetrics().widthPixels;
		int height = decor.getResources().getDisplayMetrics().heightPixels;
		decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
