/*
 * Helpers the Robolectric tests share: they start the local server on port 80, create users and
 * memories through the app's own network classes, and wait for the app's background work by idling
 * the main looper. The network helpers run directly on the test thread. Login state is static in
 * Login, so tests call logout afterwards to keep later tests apart.
 */
package com.valvovo.memory;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.valvovo.memory.net.Frag;
import com.valvovo.memory.net.Img;
import com.valvovo.memory.net.Login;
import com.valvovo.memory.net.Reg;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import server.MemoryServer;

/** Shared test plumbing: the server stand-in, waiting on the app's background work, users. */
public final class TestSupport {
	/**
	 * Seeded from the clock so numbers from separate runs against the same server rarely collide;
	 * atomic so two callers never get the same number in one run.
	 */
	private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 1000000));

	/** Starts the memory server's stand-in on port 80 (where the proxy settings point), once. */
	public static void startServer() {
		try {
			MemoryServer.start(80);
		} catch (Exception e) {
			// Wrapped unchecked so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper until cond holds; the app's tasks do real network work meanwhile. */
	public static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Idling runs the posted main-thread work, including onPostExecute of AsyncTasks whose
			// background part has finished.
			shadowOf(Looper.getMainLooper()).idle();
			// Checked after each idle, so a condition met by the last idle before the deadline
			// still passes.
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try {
				// Gives worker threads time before the next idle.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** A fresh phone number of 11 digits starting with 1. */
	public static String newPhone() {
		// %08d pads the counter to 8 digits after "139": 42 gives "13900000042".
		return "139" + String.format("%08d", PHONES.incrementAndGet());
	}

	/** Registers a user on the server, then logs in through the app's own Login. */
	public static String loginNewUser(String name) {
		startServer();
		String phone = newPhone();
		// The result is not checked; a failed registration shows up as the login failing.
		Reg.Regist(name, phone, "", "pass1");
		if (!Login.Login(phone, "pass1")) throw new AssertionError("login failed");
		return phone;
	}

	/** Writes a small picture file and uploads it through Img; returns the server's name for it. */
	public static String uploadPicture(int color) {
		try {
			File file = File.createTempFile("pic", ".png");
			// 40x30 is why ImageShowActivityTest expects a 600x670 card.
			Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(color);
			FileOutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			// Null when the upload fails; no exception is thrown then.
			return Img.doFileUpload(file.getPath());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The logged-in user keeps a memory with one uploaded picture, through Frag. */
	public static void createMemory(String lemma, String className, String content, String position) {
		String image = uploadPicture(Color.BLUE);
		// An empty position gives a memory with no place; FragActivityTest shows a last flag of
		// "0" making the memory anonymous.
		if (!Frag.createFragWithLemma(lemma, className, Login.token, image, content, position, "1", "1"))
			throw new AssertionError("memory not created");
	}

	/** Clears the static login state the app keeps between screens (and between tests). */
	public static void logout() {
		Login.iflogin = false;
		Login.token = null;
		Login.userid = null;
		Login.name = null;
		Login.head = null;
		Login.phone = null;
		Login.zone_public = null;
		Login.anonymous = null;
		Login.frag_ct = null;
		Login.logintype = -1;
	}
}
