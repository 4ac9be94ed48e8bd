/*
 * Callback with no arguments or result, fired when an action happens.
 */
package com.ixverex.raw3a.callback;

public interface ActionListener
{
	void onAction();
}
