package com.calvivio.slay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.calvivio.slay.state.DatabasePaths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * The host's part, as Android does it: the database folder of this machine, the real
 * DatabaseService bound for every bindService, and the launcher activity started from its intent.
 */
public class Host {

	public static ServiceController<DatabaseService> bindDatabase() {
		Application app = RuntimeEnvironment.getApplication();
		DatabasePaths.databasePath = app.getDatabasePath("SlayPersistance").getParent() + "/";
		ServiceController<DatabaseService> service = Robolectric.buildService(DatabaseService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DatabaseService.class),
				service.get().onBind(new Intent(app, DatabaseService.class)));
		return service;
	}

	public static ActivityController<IslandActivity> launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		intent.setComponent(app.getPackageManager().resolveActivity(intent, 0).activityInfo.getComponentName());
		ActivityController<IslandActivity> controller = Robolectric.buildActivity(IslandActivity.class, intent).setup();
		idle(0);
		return controller;
	}

	/** Runs what the main looper has due, and what falls due within the next millis. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static Bitmap draw(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 800, 1280);
		Bitmap bitmap = Bitmap.createBitmap(800, 1280, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}
}
