package com.lorlelia.app.webservice.base.manager;

import android.content.Context;

import com.lorlelia.app.webservice.base.request.RetrofitRequest;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.retry.DefaultRetryPolicy;
import com.octo.android.robospice.retry.RetryPolicy;

/**
 * The absolute base for all used managers in the Application <br/>
 * Just extend it and instantiate it.
 */
public abstract class AbsBaseRobospiceManager {

    private final Class<? extends SpiceService> mSpiceServiceClass;
    private SpiceManagerFactory mSpiceManagerFactory = new SpiceManagerFactory();
    private BaseSpiceManager mSpiceManager;
    /**
     * Stored as a class, so each request gets its own fresh policy instance.
     */
    private Class mRetryPolicyClass = DefaultRetryPolicy.class;

    public AbsBaseRobospiceManager(Class<? extends SpiceService> spiceServiceClass) {
        mSpiceServiceClass = spiceServiceClass;
    }

    public SpiceManager getSpiceManager() {
        return mSpiceManager;
    }

    public void setSpiceManagerFactory(SpiceManagerFactory spiceManagerFactory) {
        this.mSpiceManagerFactory = spiceManagerFactory;
    }

    /**
     * The policy class needs a public no-argument constructor; if instantiation fails the error is
     * printed and the request keeps its current policy.
     */
    public <T> SpiceRequest<T> configureRequest(SpiceRequest<T> request) {
        try {
            request.setRetryPolicy((RetryPolicy) mRetryPolicyClass.newInstance());
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Should be called for initializing the manager<br/>
     * @param activity The android context used to start the spice manager
     */
    public void startNotifications(Context activity) {
        // Starting twice without stopping is rejected; a stopped manager is reused instead of
        // recreated.
        if (mSpiceManager != null && mSpiceManager.isStarted()) {
            throw new IllegalStateException("Manager is already started. Call stopNotifications before starting the manager again.");
        }

        if (mSpiceManager == null) {
            mSpiceManager = mSpiceManagerFactory.create(mSpiceServiceClass);
        }
        mSpiceManager.start(activity);
    }

    /**
     * Will stop sending notifications
     */
    public void stopNotifications() {

        if (mSpiceManager == null) {
            return;
        }
        // Stopping is requested, not awaited; the same instance is started again later.
        mSpiceManager.shouldStop();
    }

    /**
     * Executes the request attached to the RetrofitSpiceService using the cache duration of the request
     * @param request a {@link com.lorlelia.app.webservice.base.request.BaseRequest Request}
     * @param listener a {@link com.octo.android.robospice.request.listener.RequestListener}
     * @param <Result> result
     * @throws IllegalStateException if notifications are not started for this request
     * @see #executeRequest(com.lorlelia.app.webservice.base.request.RetrofitRequest, com.octo.android.robospice.request.listener.RequestListener, boolean)
     */
    protected <Result> void executeRequest(RetrofitRequest request, RequestListener<Result> listener) {
        executeRequest(request, listener, false);
    }

    /**
     * Executes the request attached to the RetrofitSpiceService and established the default caching
     * @param request a {@link com.lorlelia.app.webservice.base.request.BaseRequest Request}
     * @param listener a {@link com.octo.android.robospice.request.listener.RequestListener}
     * @param ignoreCache if <code>true</code> the caching will be ignored
     * @throws IllegalStateException if notifications are not started for this request
     */
    protected <Result> void executeRequest(RetrofitRequest request, RequestListener<Result> listener, boolean ignoreCache) {

        if (mSpiceManager == null || !mSpiceManager.isStarted()) {
            throw new IllegalStateException("Manager is not started. Call startNotifications before using the manager and call stopNotifications when you don't need it anymore.");
        }
        configureRequest(request);
        // -1 makes RoboSpice skip the cache for this request.
        long cacheDuration = ignoreCache ? DurationInMillis.ALWAYS_EXPIRED : request.getCacheDuration();
        mSpiceManager.execute(request, request.getIdentifier(), cacheDuration, listener);
    }

    public void setRetryPolicy(RetryPolicy retryPolicy) {
        // Only the class is kept, so state of the given instance is lost; each request gets a new
        // default-constructed one.
        this.mRetryPolicyClass = retryPolicy.getClass();
    }


    public void setRetryPolicy(Class retryPolicyClass) {

        // Rejects classes that do not implement RetryPolicy before they can fail inside
        // configureRequest.
        if (!RetryPolicy.class.isAssignableFrom(retryPolicyClass)) {
            throw new IllegalArgumentException("Instances of RetryPolicyClass must implement BaseRetryPolicy interface");
        }
        this.mRetryPolicyClass = retryPolicyClass;
    }
}
