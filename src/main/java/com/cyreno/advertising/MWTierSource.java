package com.cyreno.advertising;

/**
 * A source in a tier, with its weight and the upper bound of its span in the tier's weighted choice.
 */
class MWTierSource {
    MWAdNetAdapter adapter;
    int weight;
    /**
     * Set by the caller; this class neither computes nor checks it against weight.
     */
    int weightLimit;

    MWTierSource(MWAdNetAdapter adapter, int weight, int weightLimit) {
        this.adapter = adapter;
        this.weight = weight;
        this.weightLimit = weightLimit;
    }
}
