/*
 * Event holding one final flag, restore, fixed when it is built.
 */
package com.pelnovel.htct.core.events;

public class PurchaseRestoreEvent {

    public final boolean restore;

    public PurchaseRestoreEvent(boolean restore) {
        this.restore = restore;
    }
}
