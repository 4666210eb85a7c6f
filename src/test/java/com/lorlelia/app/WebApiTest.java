package com.lorlelia.app;

import static org.junit.Assert.assertEquals;

import com.lorlelia.app.webservice.NetDataAccessManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

/** Web API round trips through NetDataAccessManager and RoboSpice against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebApiTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        NetDataAccessManager.getInstance().startNotifications(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void verificationPinCallerStatusAndCallerInfo() {
        NetDataAccessManager api = NetDataAccessManager.getInstance();
        String caller = "15559870042";
        String reply = call(l -> api.sendVerificationSMS(caller, l));
        assertEquals("OK: " + AppHost.server.pinFor(caller), reply);

        assertEquals("2", call(l -> api.getCallerStatus(caller, "", "token-1", "", l)));
        assertEquals("1", call(l -> api.getCallerStatus(caller, "", "token-1", "IL", l)));
        assertEquals("IL", AppHost.server.destinationOf(caller));

        assertEquals("3", call(l -> api.getCallerInfo("15551230001", l)));
    }

    /** Runs one request and returns its reply, failing on onFailure. */
    private static String call(Consumer<NetDataAccessManager.IOnResponseReceivedListener> request) {
        Object[] out = new Object[1];
        request.accept(new NetDataAccessManager.IOnResponseReceivedListener() {
            @Override
            public void onSuccess(String result) {
                out[0] = String.valueOf(result);
            }

            @Override
            public void onFailure(Throwable e) {
                out[0] = e;
            }
        });
        AppHost.waitFor(() -> out[0] != null);
        if (out[0] instanceof Throwable) throw new AssertionError((Throwable) out[0]);
        return (String) out[0];
    }
}
