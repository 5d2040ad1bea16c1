// Stand-in for the in-app billing service: the items bought so far (none until a purchase succeeds).
package uk.co.garsalix.billing;

import java.util.Set;

public class Inventory {

    private final Set<String> skus;

    public Inventory(Set<String> skus) {
        this.skus = skus;
    }

    public boolean hasPurchase(String sku) {
        return skus.contains(sku);
    }
}
