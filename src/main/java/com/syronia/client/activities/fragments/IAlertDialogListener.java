package com.syronia.client.activities.fragments;

import android.os.Bundle;

/**
 * Callbacks a host implements to receive a dialog's result Bundle.
 */
public interface IAlertDialogListener {
	public void performPositive(Bundle b);
	public void performNegative(Bundle b);
}
