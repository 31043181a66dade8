package com.syronia.client.activities.fragments;

import android.os.Bundle;

/**
 * Implementers write their current input values into the given Bundle.
 */
public interface ISyroniaCollectable {
	public abstract void collect(Bundle b);
}
