package com.lorlelia.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlelia.app.interfaces.activities.SettingsGroupActivity;
import com.lorlelia.app.utils.Preferences;
import com.lorlelia.app.webservice.Global012ApiSpiceService;
import com.lorlelia.app.webservice.NetDataAccessManager;
import com.lorlelia.app.webservice.base.service.BaseRetrofitSpiceService;
import com.octo.android.robospice.SpiceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import webapistub.WebApiStub;

/**
 * The host's part, for the tests and the start: runs the web API stand-in on a loopback port,
 * points the app at it, binds RoboSpice's service and grants the runtime permissions.
 */
public final class AppHost {

    public static WebApiStub server;

    public static WebApiStub start() throws java.io.IOException {
        Application app = RuntimeEnvironment.getApplication();
        server = WebApiStub.start("stubs/webapi/seed.json");
        Preferences.setWebApiServer(app, server.origin());
        final String url = server.origin() + "/api/MobileApp";
        BaseRetrofitSpiceService.setServiceTestingEnabled(true);
        BaseRetrofitSpiceService.sRestTestAdapterConfigurators.clear();
        BaseRetrofitSpiceService.sRestTestAdapterConfigurators.add(builder -> builder.setServer(url));
        // Under JUnit the spice service leaves notifications alone: its stopForeground would
        // cancel notification id 0 on this host, the id of the app's push notification.
        SpiceService.setIsJunit(true);
        Global012ApiSpiceService service = Robolectric.setupService(Global012ApiSpiceService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Global012ApiSpiceService.class), service.onBind(null));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
        // ActivityGroup children are refused by the SDK sandbox check at SDK 35: turn it off.
        ReflectionHelpers.setStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS",
                Proxy.newProxyInstance(AppHost.class.getClassLoader(), new Class<?>[]{com.android.sdksandbox.flags.FeatureFlags.class}, (p, m, a) -> false));
        return server;
    }

    public static void stop() {
        NetDataAccessManager.getInstance().stopPullingIncomingSMS();
        NetDataAccessManager.getInstance().stopNotifications();
        ReflectionHelpers.setStaticField(NetDataAccessManager.class, "sInstance", null);
        server.stop();
    }

    /**
     * Robolectric keeps an ActivityGroup child's parent in its shadow: hand the Settings group to
     * each child before its onCreate, as the group's LocalActivityManager does on a device.
     */
    public static void parentSettingsChildren() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPreCreated(Activity a, Bundle b) {
                if (SettingsGroupActivity.getInstance() != null && a != SettingsGroupActivity.getInstance())
                    shadowOf(a).setParent(SettingsGroupActivity.getInstance());
            }
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    /** Runs the main looper until done holds, for at most 15 seconds. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the app starts another screen and returns its intent. */
    public static Intent nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the screen an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts that a screen shows, one line each. */
    public static String visibleTexts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0) text = ((TextView) view).getHint();
            if (text != null && text.length() > 0) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
