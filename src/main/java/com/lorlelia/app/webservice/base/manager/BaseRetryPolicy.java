package com.lorlelia.app.webservice.base.manager;

import com.octo.android.robospice.retry.DefaultRetryPolicy;

/**
 * Retries a failed request 3 times, after 1 s, 1.5 s and 2.25 s.
 */
public class BaseRetryPolicy extends DefaultRetryPolicy {

    public BaseRetryPolicy() {
        super(3, 1000L, 1.5f);
    }
}
