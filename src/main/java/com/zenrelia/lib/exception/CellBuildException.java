/*
 * Thrown, unchecked, when the cell pages meet an item or a setting they cannot build.
 */
package com.zenrelia.lib.exception;

public class CellBuildException extends RuntimeException {

    public CellBuildException(String message) {
        super(message);
    }
}
