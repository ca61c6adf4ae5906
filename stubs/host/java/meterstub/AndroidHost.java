/*
 * The part of Android that Robolectric leaves to its caller, for the app's tests and the start:
 * it creates the app's services when they are started or bound, hands them their start commands,
 * runs the main looper, and builds the activities the app starts.
 */
package meterstub;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.garnenix.android.comm.CommService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class AndroidHost {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ShadowApplication mShadowApp = Shadow.extract(mApp);
    private final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<>();
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    private int mStartId;

    public AndroidHost() {
        // activities bind CommService: the host creates it and hands out its binder
        mShadowApp.setComponentNameAndServiceForBindService(new ComponentName(mApp, CommService.class),
                service(CommService.class).onBind(new Intent(mApp, CommService.class)));
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        return (T) mServices.computeIfAbsent(cls.getName(), name -> Robolectric.buildService(cls).create()).get();
    }

    // Runs what is due on the main looper and delivers the services' start commands
    public void run() {
        ShadowLooper main = Shadow.extract(Looper.getMainLooper());
        main.idle();
        for (Intent started; (started = mShadowApp.getNextStartedService()) != null; main.idle()) {
            try {
                Class<? extends Service> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                service(cls).onStartCommand(started, 0, ++mStartId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // Runs the app until the condition holds; fails after the timeout
    public void await(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            run();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // The services' process dies: every bound connection hears that its service is gone
    public void serviceLost() {
        for (ServiceConnection connection : mShadowApp.getBoundServiceConnections())
            connection.onServiceDisconnected(new ComponentName(mApp, CommService.class));
        run();
    }

    // Creates, starts and resumes an activity for the intent
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        mActivities.add(controller);
        run();
        return controller.get();
    }

    // Launches the activity the app started last, which must be of the given class
    public <T extends Activity> T launchStarted(Class<T> cls) {
        Intent started = mShadowApp.getNextStartedActivity();
        if (started == null || !cls.getName().equals(started.getComponent().getClassName()))
            throw new AssertionError("Expected " + cls.getSimpleName() + " to be started, got " + started);
        return launch(cls, started);
    }

    // The launcher activity of the app, started as Android starts it
    public Activity launchApp() throws ClassNotFoundException {
        Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    // Leaves an activity, as its user backs out of it
    public void close(Activity activity) {
        for (ActivityController<? extends Activity> controller : mActivities)
            if (controller.get() == activity)
                controller.pause().stop().destroy();
        run();
    }

    // Destroys the activities and services, last first
    public void shutdown() {
        for (int i = mActivities.size() - 1; i >= 0; i--)
            if (!mActivities.get(i).get().isDestroyed())
                mActivities.get(i).pause().stop().destroy();
        List<ServiceController<? extends Service>> services = new ArrayList<>(mServices.values());
        for (int i = services.size() - 1; i >= 0; i--)
            services.get(i).destroy();
        run();
    }
}
