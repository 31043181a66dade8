/*
 * A plain CheckBox subclass with no added behaviour; only the XML inflation constructor is
 * provided.
 */
package com.syronia.client.activities.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Check box of the expense-type filter, styled in XML.
 */
public class SyroniaCheckBox extends CheckBox {

	public SyroniaCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
