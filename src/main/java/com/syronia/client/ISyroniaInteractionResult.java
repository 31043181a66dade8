/*
 * Result of an interaction, dispatched by calling accept with a handler.
 */
package com.syronia.client;

public interface ISyroniaInteractionResult {
  void accept(ISyroniaInteractionResultHandler h);
}
