package com.lorlelia.app.webservice.base.service;

import android.app.Application;

import com.google.gson.Gson;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.retrofit.RetrofitObjectPersisterFactory;

import java.io.File;

import retrofit.ErrorHandler;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

/** 
 * @description  BaseRetrofitGsonSpiceService is a template for creating an extension of BaseRetrofitSpiceService.
 * It serializes objects over GSON and uses {@link RetrofitObjectPersisterFactory} as a persister.
 * 
 */
public abstract class BaseRetrofitGsonSpiceService extends BaseRetrofitSpiceService {
    /**
     * Use this method to provide a {@link CacheManager} when caching is
     * desired.<br/>
     * The default {@link BaseRetrofitGsonSpiceService} uses only
     * {@link RetrofitObjectPersisterFactory} as a background request persister.
     * 
     * @return a {@link CacheManager} that will be used for this service.
     */
    @Override
    public CacheManager createCacheManager(final Application application) throws CacheCreationException {
        // Only one persister is registered, so every cached result is read and written through the
        // same converter the requests use.
        final CacheManager cacheManager = new CacheManager();
        // getConverter() is lazy, so this call may be the first to build the converter; it is then
        // shared with every RestAdapter built afterwards.
        cacheManager.addPersister(new RetrofitObjectPersisterFactory(application, getConverter(), getCacheFolder()));
        return cacheManager;
    }

    @Override
    protected ErrorHandler createErrorHandler() {
        // Returning null makes configureRestAdapterBuilder skip setErrorHandler, so Retrofit keeps
        // its own default handler.
        return null;
    }

    @Override
    protected Converter createConverter() {
        return new GsonConverter(new Gson());
    }

    /**
     * Subclasses override this to choose where cached results are stored; here it returns null.
     */
    public File getCacheFolder() {
        return null;
    }

}
