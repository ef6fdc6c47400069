/*
 * Read-only view of a place: a stable id, owner, name, dimension and coordinates, plus stats, a
 * belvedere flag, a kind ordinal and discoverability.
 */
package com.solvinix.data;

import java.util.UUID;

public interface TravelPlace {
    /** Identité stable du lieu. */
    UUID placeId();

    UUID placeOwner();

    String placeOwnerName();

    String placeName();

    String placeDim();

    double placeX();

    double placeY();

    double placeZ();

    PlaceStats stats();

    boolean isBelvedere();

    int kindOrdinal();

    boolean discoverable();
}
