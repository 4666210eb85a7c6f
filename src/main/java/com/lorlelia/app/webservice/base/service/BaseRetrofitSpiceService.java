/*
 * Makes sure each RetrofitRequest has a Retrofit endpoint before RoboSpice queues it. addRequest
 * passes the request to configureRequest, which looks the endpoint up in mEndpoints by server URL
 * plus endpoint class. On a miss, it looks up a RestAdapter by server URL in mRestAdapter, or
 * builds a new one, and asks it to create the endpoint. A new adapter gets the lazily created
 * converter, an HTTP client shared by all instances, an optional error handler and then the
 * configurator chain. Subclasses supply the converter, error handler and client.
 */
package com.lorlelia.app.webservice.base.service;

import com.lorlelia.app.webservice.base.request.BaseRequest;
import com.lorlelia.app.webservice.base.request.RetrofitRequest;
import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.converter.Converter;

public abstract class BaseRetrofitSpiceService extends SpiceService {
	/**
	 * A configurator may change the builder or return a different one, and whatever it returns is
	 * passed to the next configurator.
	 */
	public static interface RestAdapterConfigurator {
		public RestAdapter.Builder configure(RestAdapter.Builder builder);
	}

	/**
	 * Keyed by getAdapterHash, which is the bare server URL, so every endpoint class on one URL
	 * looks up the same key.
	 */
	private Map<String, RestAdapter> mRestAdapter = new HashMap<String, RestAdapter>();
	/**
	 * Keyed by getEndpointHash, so for server S and class p.Api the key is S:p.Api.
	 */
	private Map<String, Object> mEndpoints = new HashMap<String, Object>();
	private Converter mConverter = null;
	private ErrorHandler mErrorHandler = null;
	/**
	 * Static, so the first instance to call getHttpClient decides the client that every later
	 * instance uses.
	 */
	private static Client sHttpClient = null;
	private List<RestAdapterConfigurator> mRestAdapterConfigurators = new ArrayList<>();
	public static List<RestAdapterConfigurator> sRestTestAdapterConfigurators = new ArrayList<>();
	/**
	 * Static: when it is true, configureRestAdapterBuilder uses sRestTestAdapterConfigurators
	 * instead of the instance list, not as well as it.
	 */
	private static boolean mServiceTestingEnabled = false;

	protected abstract Converter createConverter();

	protected abstract ErrorHandler createErrorHandler();

	protected abstract Client createHttpClient();

	/**
	 * Set Service Test Mode Enabled
	 * 
	 * @param enabled
	 */
	public static void setServiceTestingEnabled(boolean enabled) {
		mServiceTestingEnabled = enabled;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void addRequest(final CachedSpiceRequest<?> request, final Set<RequestListener<?>> listRequestListener) {
		// Other request types skip endpoint setup; the endpoint must be set before
		// super.addRequest queues the request, because loadDataFromNetwork calls getEndpoint.
		if (request.getSpiceRequest() instanceof RetrofitRequest<?, ?>)
			configureRequest((BaseRequest<?, ?>) request.getSpiceRequest());
		super.addRequest(request, listRequestListener);
	}

	private RetrofitRequest<?, ?> configureRequest(BaseRequest<?, ?> retrofitRequest) {
		retrofitRequest.setEndpoint(getOrCreateEndpoint(retrofitRequest));
		return retrofitRequest;
	}

	private Object getOrCreateEndpoint(BaseRequest<?, ?> retrofitRequest) {
		Class<?> classEndpoint = retrofitRequest.getEndpointClass();

		String serverUrl = retrofitRequest.getServerUrl();
		return getOrCreateEndpoint(serverUrl, classEndpoint);
	}

	private Object getOrCreateEndpoint(String serverUrl, Class<?> classEndpoint) {
		String endpointHash = getEndpointHash(serverUrl, classEndpoint);
		if (mEndpoints.containsKey(endpointHash))
			return mEndpoints.get(endpointHash);
		return createEndpoint(serverUrl, classEndpoint);
	}

	private String getEndpointHash(String serverUrl, Class<?> classEndpoint) {
		return serverUrl + ":" + classEndpoint.getName();
	}

	private Object createEndpoint(String serverUrl, Class<?> classEndpoint) {
		return getOrCreateEndpointAdapter(serverUrl).create(classEndpoint);
	}

	private RestAdapter getOrCreateEndpointAdapter(String serverUrl) {
		String key = getAdapterHash(serverUrl);
		if (mRestAdapter.containsKey(key))
			return mRestAdapter.get(key);
		return createEndpointAdapter(serverUrl);
	}

	private RestAdapter createEndpointAdapter(String serverUrl) {
		RestAdapter.Builder builder = new RestAdapter.Builder();
		return configureRestAdapterBuilder(builder, serverUrl).build();
	}

	public RestAdapter.Builder configureRestAdapterBuilder(RestAdapter.Builder builder, String serverUrl) {
		builder.setConverter(getConverter());
		builder.setServer(serverUrl);
		builder.setClient(getHttpClient());
		if (getErrorHandler() != null)
			builder.setErrorHandler(getErrorHandler());
		// Configurators run after the converter, server, client and error handler are set, so they
		// can override any of them.
		addConfigurators(mServiceTestingEnabled ? sRestTestAdapterConfigurators : mRestAdapterConfigurators, builder);
		return builder;
	}

	private RestAdapter.Builder addConfigurators(List<RestAdapterConfigurator> configurators, RestAdapter.Builder builder) {
		for (RestAdapterConfigurator configurator : configurators)
			builder = configurator.configure(builder);
		return builder;
	}

	protected Converter getConverter() {
		if (mConverter == null)
			mConverter = createConverter();
		return mConverter;
	}

	/**
	 * A null result is not stored, so createErrorHandler runs again on each call, twice per
	 * builder in configureRestAdapterBuilder.
	 */
	protected ErrorHandler getErrorHandler() {
		if (mErrorHandler == null)
			mErrorHandler = createErrorHandler();
		return mErrorHandler;
	}

	private final Client getHttpClient() {
		if (sHttpClient == null)
			sHttpClient = createHttpClient();
		return sHttpClient;
	}

	public void addRestAdapterConfigurator(RestAdapterConfigurator configurator) {
		mRestAdapterConfigurators.add(configurator);
	}

	public void removeAllRestAdapterConfigurators() {
		mRestAdapterConfigurators.clear();
	}

	public void removeRestAdapterConfigurator(RestAdapterConfigurator configurator) {
		mRestAdapterConfigurators.remove(configurator);
	}

	public void removeRestAdapterConfigurator(List<RestAdapterConfigurator> configurators) {
		mRestAdapterConfigurators.removeAll(configurators);
	}

	public void clearCaches() {
		removeAllDataFromCache();
	}

	private String getAdapterHash(String serverUrl) {
		return serverUrl;
	}

}
