package com.ralririo;

import android.content.Intent;
import android.graphics.drawable.DrawableInflater;
import android.os.Looper;

import com.example.ralririo.MainActivity;
import com.ralririo.app.AppState;
import com.ralririo.app.RalriRio;
import com.ralririo.common.DialHelper;
import com.ralririo.common.FragmentManager;
import com.ralririo.common.InAppActivity;
import com.ralririo.common.InAppHelper;
import com.ralririo.common.PreferenceHelper;
import com.ralririo.inapputils.IabHelper;
import com.ralririo.service.SyncMessage;
import com.ralririo.stubs.DeviceStubs;

import java.lang.reflect.Constructor;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts from a fresh device: the stand-in providers registered and empty, and the app's
 * static state (database handle, fragments, preferences, billing) as a new process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected RalriRio app;

	@Before
	public void freshProcess() {
		app = (RalriRio) RuntimeEnvironment.getApplication();
		DeviceStubs.register();
		if (RalriRio.sqLiteDatabase != null && RalriRio.sqLiteDatabase.isOpen()) {
			RalriRio.sqLiteDatabase.close();
		}
		RalriRio.sqLiteDatabase = null;
		FragmentManager.getInstance().cleanup();
		AppState.getInstance().setContactDetails(null);
		AppState.getInstance().setCallLogData(null);
		AppState.getInstance().setGroupData(null);
		InAppHelper.getInstance().resetInstance();
		InAppActivity.isPremiumMember = false;
		InAppActivity.mHelper = null;
		IabHelper.inventory.clear();
		PreferenceHelper.initialise(app);
		DialHelper.resetDialedPriority();
		// AsyncTasks run on the calling thread; their results arrive when the main looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// AppCompat 23's TintResources has no class loader, so the framework would load a
		// ProgressBar's drawable class through the JVM's (uninstrumented android-all); the
		// inflater's constructor cache is given the sandbox's class first.
		Map<String, Constructor<?>> constructors = ReflectionHelpers.getStaticField(DrawableInflater.class, "CONSTRUCTOR_MAP");
		try {
			Class<?> scaleList = Class.forName("com.android.internal.graphics.drawable.AnimationScaleListDrawable");
			constructors.put(scaleList.getName(), scaleList.getConstructor());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the app as the launcher does, then lets the first sync and SyncMessage run. */
	protected ActivityController<MainActivity> startMain() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		runSyncMessage();
		return controller;
	}

	/** Lets a finished sync call back, then runs the SyncMessage that it started, if any. */
	protected void runSyncMessage() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		if (service != null && SyncMessage.class.getName().equals(service.getComponent().getClassName())) {
			Robolectric.buildIntentService(SyncMessage.class, service).create().handleIntent();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
