/*
 * Names the Bundle keys, each mapped to a string equal to its own name.
 */
package com.norvaria.app.eventbus;

public interface EventBusBundleKeys {
    String TERMINATION_KEY = "TERMINATION_KEY";
    String CHARACTERISTIC_UUID = "CHARACTERISTIC_UUID";
    String CHARACTERISTIC_VALUE = "CHARACTERISTIC_VALUE";
    String PEER_MAC_ADDRESS = "PEER_MAC_ADDRESS";
}
