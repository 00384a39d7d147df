package com.cyreno.advertising;

/**
 * Told when AdParams2 has new ad parameters.
 */
public interface ParamListener {
    /**
     * Carries no data, so a listener must fetch the new parameters itself.
     */
    void paramsChanged();
}
