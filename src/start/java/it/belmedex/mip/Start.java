/*
 * Drives one launch of the app for a person to look at. The stub server starts once for the class
 * and stops after it. The single test launches the app, waits for the first data, and may accept
 * the terms and move to a screen. It then dumps the visible texts and a screenshot, with any open
 * dialog drawn over the middle.
 */
package it.belmedex.mip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import it.belmedex.mip.data.DataManager;
import stub.PlaceGeocoder;
import stub.StubServer;

/**
 * The README's start: runs the app in Robolectric from its launcher activity, on the stub server
 * and the data folder mip.data (stubs/data), as a phone or, with -Dmip.device=tablet, a tablet.
 * With -Dmip.accept=true it accepts the first-use terms; -Dmip.screen=N then opens the drawer's
 * item N (phone) or the panel's tab N (tablet). It prints the texts shown and leaves a
 * screenshot in target/start-DEVICE.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private static StubServer server;

	@BeforeClass
	public static void serve() throws IOException {
		// Reads the same mip.data folder that start() takes places.json from, so the served data
		// and the places come from one folder.
		server = Launcher.serve(new File(System.getProperty("mip.data", "stubs/data")));
		System.out.println("Stub server at " + server.url());
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void start() throws IOException, JSONException {
		File places = new File(System.getProperty("mip.data", "stubs/data"), "places.json");
		if (places.isFile())
			PlaceGeocoder.load(places);
		String device = System.getProperty("mip.device", "phone");
		MainFragmentActivity activity = Launcher.launch(device.equals("tablet") ? Launcher.TABLET : null).get();
		final DataManager dm = ((MiPApp) activity.getApplication()).getDataManager();
		// Registered before the data arrives, so Robolectric's MediaPlayer can play the newscast
		// file once the app asks for it.
		Launcher.registerNewscast(dm.getNewsFile());
		Launcher.awaitData(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Clicks the positive button only when the latest dialog is a showing AlertDialog; any
		// other case leaves it untouched.
		if (Boolean.getBoolean("mip.accept") && dialog instanceof AlertDialog && dialog.isShowing())
			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launcher.settle();
		// -1 when mip.screen is unset, so no screen is opened.
		int screen = Integer.getInteger("mip.screen", -1);
		if (screen >= 0 && activity.isDevicePhone())
			Launcher.openMenuItem(activity, screen);
		else if (screen >= 0) {
			((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(screen);
			Launcher.settle();
		}

		System.out.println("Screen (" + device + "): " + activity.getClass().getSimpleName());
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// The bitmap takes the decor view's size, so the screenshot covers the whole window.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View window = dialog.getWindow().getDecorView();
			System.out.println("Dialog:");
			printTexts(window);
			// Centres the dialog's window over the activity's: with a 1080-wide root and a
			// 900-wide dialog, the dialog is shifted right by 90 pixels.
			canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		File png = new File("target/start-" + device + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
		// Also lists what the app logged under the EasyTracker tag, printed as its analytics
		// calls.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker"))
			System.out.println("Analytics: " + item.msg);
	}

	/**
	 * Prints each non-empty TextView of a shown subtree, depth first, with newlines turned into
	 * '|' so each text is one output line. A view that is not shown hides its whole subtree.
	 */
	private static void printTexts(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText().toString().replace('\n', '|'));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
