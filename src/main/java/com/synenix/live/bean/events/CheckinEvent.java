/*
 * An empty type with no fields or methods, so only its class identifies it.
 */
package com.synenix.live.bean.events;

public class CheckinEvent {
}
