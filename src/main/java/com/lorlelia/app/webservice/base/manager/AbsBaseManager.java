package com.lorlelia.app.webservice.base.manager;

import android.content.Context;

import com.lorlelia.app.webservice.base.service.BaseRetrofitSpiceService;
import com.octo.android.robospice.SpiceService;

/**
 * Abstract class used to extend all managers from the WebService <br>
 * Requests of these managers use the {@link BaseRetryPolicy}
 */
public abstract class AbsBaseManager extends AbsBaseRobospiceManager {


    public AbsBaseManager() {
        this(BaseRetrofitSpiceService.class);
    }

    /**
     * The retry policy is fixed to BaseRetryPolicy after the parent constructor sets
     * DefaultRetryPolicy.
     */
    public AbsBaseManager(Class<? extends SpiceService> spiceServiceClass) {
        super(spiceServiceClass);
        setRetryPolicy(BaseRetryPolicy.class);
    }

    /**
     * get the language of the application from the {@link android.content.res.Resources} of the application
     * @param context the context
     * @return the language code of the configured locale
     */
    public static String language(Context context) {
        // Returns only the language code, such as "de", without the country.
        return context.getResources().getConfiguration().locale.getLanguage();
    }
}
