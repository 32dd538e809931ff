package com.calvivio.slay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.calvivio.slay.Game.Game;
import com.calvivio.slay.Game.Useful;
import com.calvivio.slay.fragment.GameManagerFragment;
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

	/** Taps the island cell at this grid position on the island screen, and opens the game it starts. */
	public static ActivityController<SlayActivity> startGame(IslandActivity islands, int page, int position) {
		GridView grid = page(islands, page);
		grid.performItemClick(grid.getChildAt(position), position, 0);
		return openGame(shadowOf(islands).getNextStartedActivity());
	}

	/** The island grid of a pager page that is shown or beside the one shown. */
	public static GridView page(IslandActivity islands, int page) {
		draw(islands);
		for (Fragment shown : islands.pagerAdapter.getFragments())
			if (shown.getArguments().getInt("index") == page && shown.getView() != null)
				return (GridView) shown.getView().findViewById(R.id.home_grid_view);
		return null;
	}

	public static ActivityController<SlayActivity> openGame(Intent intent) {
		ActivityController<SlayActivity> controller = Robolectric.buildActivity(SlayActivity.class, intent).setup();
		idle(0);
		draw(controller.get());
		return controller;
	}

	public static GameManagerFragment manager(Activity game) {
		return (GameManagerFragment) ((SlayActivity) game).getSupportFragmentManager().findFragmentByTag("GameManager");
	}

	public static Game game(Activity game) {
		return manager(game).getGame();
	}

	/** Touches the centre of a hex on the board: a tap, or a press held for longMillis. */
	public static void touchHex(Activity game, int hex, long longMillis) {
		View board = game.findViewById(R.id.zoomview);
		Point point = Useful.hexToPoint(hex, new Point());
		float[] xy = { point.x + 21, point.y + 19 };
		Matrix matrix = new Matrix(((ImageView) board).getImageMatrix());
		matrix.mapPoints(xy);
		touch(board, xy[0], xy[1], longMillis);
	}

	public static void touch(View view, float x, float y, long longMillis) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		idle(longMillis);
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + longMillis, MotionEvent.ACTION_UP, x, y, 0));
		idle(0);
	}

	/** Presses a button of the alert dialog that the activity shows. */
	public static void answerDialog(FragmentActivity activity, int button) {
		idle(0);
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		((AlertDialog) dialog.getDialog()).getButton(button).performClick();
		idle(0);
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
