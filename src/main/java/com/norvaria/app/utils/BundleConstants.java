/*
 * String keys shared by code that stores and reads values under matching names.
 */
package com.norvaria.app.utils;

public interface BundleConstants
{
    String RESOURCE_ID = "resource_id";
    String DESCRIPTION = "description";
    String TITLE = "title";
    String PEER_DISCONNECTED = "peer_disconnected";
    String PEER_MAC_ADDRESS = "peer_mac_address";

}
