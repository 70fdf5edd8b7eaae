/*
 * Stand-in for Google Play's in-app billing, which no registry serves. This store takes no
 * payment: every purchase stays unpaid and no item is owned.
 */
package com.android.vending.billing;

public class InAppBilling {

    /** Buys the item; true once the store says it is paid. */
    public boolean purchase(String itemId) {
        return false;
    }

    /** True when the item was bought before. */
    public boolean isOwned(String itemId) {
        return false;
    }
}
