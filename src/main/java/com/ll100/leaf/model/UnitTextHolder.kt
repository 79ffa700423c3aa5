/*
 * Mappable, event-trackable type that exposes a mutable Courseware unitText.
 */
package com.ll100.leaf.model

interface UnitTextHolder : Mappable, EventTrackable {
    var unitText: Courseware
}
