/*
 * Callback telling a listener that money changed, or that an error occurred.
 */
package com.synenix.live;

public interface IMoneyChanged {
    void onMoneyChanged(boolean isError,String errorInfo);
}
