/*
 * Empty final class with no members or behaviour.
 */
package com.lanvavik.battery;

public final class BatteryStub {
}
