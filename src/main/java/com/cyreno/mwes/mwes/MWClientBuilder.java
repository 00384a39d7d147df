/*
 * Specializes the MWIOClient builder so its default JSON handler hook returns null rather than a
 * handler.
 */
package com.cyreno.mwes.mwes;

import com.cyreno.mwes.mwes.ioclient.MWIOClient;
import com.cyreno.mwes.mwes.ioclient.MWIOJsonHandler;

class MWClientBuilder extends MWIOClient.Builder {
    @Override
    protected MWIOJsonHandler getDefaultJsonHandler() throws Exception {
        return null;
    }
}
