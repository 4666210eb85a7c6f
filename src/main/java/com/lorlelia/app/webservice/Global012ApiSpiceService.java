/*
 * Sets up the RoboSpice service that runs the Retrofit calls. It passes on the underlying cause of
 * a failure, sends requests through HttpConnectionClient, and turns request logging off. The base
 * class then finishes building the rest adapter.
 */
package com.lorlelia.app.webservice;

import com.lorlelia.app.webservice.base.client.HttpConnectionClient;
import com.lorlelia.app.webservice.base.service.BaseRetrofitGsonSpiceService;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Client;

public class Global012ApiSpiceService extends BaseRetrofitGsonSpiceService {
	
	@Override
    protected ErrorHandler createErrorHandler() {

        // Unwrap the underlying exception from the Retrofit error; an HTTP status or conversion
        // error has none, so the Retrofit error itself is passed on
        return new ErrorHandler() {
            @Override
            public Throwable handleError(RetrofitError cause) {
                return cause.getCause() != null ? cause.getCause() : cause;
            }
        };
    }

	@Override
    protected Client createHttpClient() {
        // Each call returns a new HttpConnectionClient.
        return new HttpConnectionClient();
    }

    @Override
    public RestAdapter.Builder configureRestAdapterBuilder(RestAdapter.Builder builder,
			String serverUrl) {

	   builder.setRequestInterceptor(new RequestInterceptor() {

		    @Override
			public void intercept(RequestFacade request) {
			}
	    });		
	   // Logging is off, so request URLs, headers and bodies, including tokens and validation
	   // keys, are not written to the log.
	   builder.setLogLevel(RestAdapter.LogLevel.NONE);
	   // The base class receives the builder only after these settings are in place, and it
	   // returns the finished builder.
	   return super.configureRestAdapterBuilder(builder, serverUrl);
    }
}
