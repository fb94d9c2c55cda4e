package com.jallafen.android.common;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jallafen.android.common.activities.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

/**
 * The start (README): the backend stand-in on the port that R.string.api_base_url names, then the
 * app from its launcher under Robolectric (the real Application, then SplashActivity). The first
 * screen is written to target/start.png. Run by `mvn -B test -Dtest=StartApp`; not part of the suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		BackendServer server = new BackendServer(BackendServer.DEFAULT_PORT);
		server.start();
		try {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().visible().get();
			ShadowLooper.idleMainLooper();
			View screen = splash.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File out = new File("target/start.png");
			try (FileOutputStream stream = new FileOutputStream(out)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			}
			assertTrue(out.length() > 0);
			System.out.println("First screen written to " + out.getAbsolutePath());
		} finally {
			server.stop();
		}
	}
}
