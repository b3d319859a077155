package com.garnoria.absolute.system;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test): launches the app's launcher activity on the stand-in phone, waits for
 * its background work, prints the screen's visible text and writes target/start.png.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Phone.setUp();
		Activity activity = Phone.launch();
		Phone.settle();
		System.out.println(Phone.visibleText(activity));
		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		FileOutputStream png = new FileOutputStream("target/start.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		System.out.println("screenshot: target/start.png");
	}
}
