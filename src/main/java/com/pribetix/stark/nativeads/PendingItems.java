/*
 * Holds a list of AdItem entries in a package-visible field.
 */
package com.pribetix.stark.nativeads;

import java.util.ArrayList;

public final class PendingItems {
    final ArrayList<AdItem> items = new ArrayList<>();
}
