// Stand-in for the in-app billing service: one bought item.
package uk.co.garsalix.billing;

public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
