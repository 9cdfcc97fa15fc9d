/*
 * Why a native ad load ended without an ad, as the network adapters and the container report it.
 */
package com.pribetix.stark.nativeads;

public enum ErrorCode {
    NETWORK_NO_FILL,
    NETWORK_INVALID_REQUEST,
    NETWORK_INVALID_STATE,
    NETWORK_TIMEOUT,
    CONNECTION_ERROR,
    IMAGE_DOWNLOAD_FAILURE,
    UNSPECIFIED
}
