/*
 * Declares no members, so any class can implement it as a marker.
 */
package com.syronia.client;

public interface ISyroniaInteractionProgress {
}
