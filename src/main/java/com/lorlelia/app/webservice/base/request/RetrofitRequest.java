/*
 * SpiceRequest base that pairs a result type with a Retrofit endpoint interface class and holds an
 * endpoint instance set from outside.
 */
package com.lorlelia.app.webservice.base.request;

import com.octo.android.robospice.request.SpiceRequest;

/**
 * Extending class for {@link SpiceRequest} holding the class and the instance of a {@link retrofit.RestAdapter} endpoint
 **/
public abstract class RetrofitRequest<Endpoint, Result> extends SpiceRequest<Result> {

    private Class<Endpoint> mEndpointClass;
    /**
     * Null until setEndpoint is called.
     */
    private Endpoint mEndpoint;

    public RetrofitRequest(Class<Endpoint> endpointClass, Class<Result> resultClass) {
        super(resultClass);
        this.mEndpointClass = endpointClass;
    }

    public Class<Endpoint> getEndpointClass() {
        return mEndpointClass;
    }


    /**
     * Used by AbsBaseRobospiceManager.executeRequest as the cache lifetime unless ignoreCache is
     * set.
     */
    public abstract long getCacheDuration();
    /**
     * Passed to the SpiceManager as the cache key.
     */
    public abstract Object getIdentifier();
    public abstract String getServerUrl();

    public Endpoint getEndpoint() {
        return mEndpoint;
    }

    /**
     * Unchecked cast: an object of another type is stored without error and fails only where the
     * result of getEndpoint is used as Endpoint.
     */
    public void setEndpoint(Object endpoint) {
        this.mEndpoint = (Endpoint) endpoint;
    }
}
