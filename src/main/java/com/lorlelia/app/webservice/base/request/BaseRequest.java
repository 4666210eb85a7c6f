/*
 * Request base that keeps the server URL passed at construction; subclasses still supply the
 * identifier and the request work.
 */
package com.lorlelia.app.webservice.base.request;

import com.octo.android.robospice.persistence.DurationInMillis;

public abstract class BaseRequest<Endpoint, Result> extends RetrofitRequest<Endpoint, Result> {

    private String mServerUrl;
    public BaseRequest(Class<Endpoint> endpointClass, Class<Result> resultClass, String url) {
        super(endpointClass, resultClass);
        this.mServerUrl = url;
    }

    @Override
    public long getCacheDuration() {
        // Cached results always count as expired, so executeRequest fetches again whether or not
        // ignoreCache is set.
        return DurationInMillis.ALWAYS_EXPIRED;
    }

    @Override
    public String getServerUrl() {
        return mServerUrl;
    }
}
