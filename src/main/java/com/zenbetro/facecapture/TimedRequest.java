/*
 * Builds a BaseRequest from the context with the fixed constructor values 10000 and 60000.
 */
package com.zenbetro.facecapture;

import android.content.Context;

public class TimedRequest extends BaseRequest {
    public TimedRequest(Context context) {
        super(context, 10000, 60000);
    }
}
