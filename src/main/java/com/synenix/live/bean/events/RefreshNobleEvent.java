/*
 * Carries a single public boolean flag, set by the constructor and writable directly afterwards.
 */
package com.synenix.live.bean.events;

public class RefreshNobleEvent {

    public boolean hide;

    public RefreshNobleEvent(boolean hide) {
        this.hide = hide;
    }
}
