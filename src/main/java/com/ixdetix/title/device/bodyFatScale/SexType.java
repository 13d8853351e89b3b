/*
 * Marker annotation on sex arguments; it declares no members or retention.
 */
package com.ixdetix.title.device.bodyFatScale;

@interface SexType {}
