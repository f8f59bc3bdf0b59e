/*
 * Callback a host activity implements so fragments can register themselves.
 */
package com.calnera.callblocker;

interface FragmentAttachListener {
	void registerFragment(android.support.v4.app.Fragment fragment);
}
