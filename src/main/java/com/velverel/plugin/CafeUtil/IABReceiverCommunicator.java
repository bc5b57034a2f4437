package com.velverel.plugin.CafeUtil;

import android.content.Intent;

/**
 * Receives broadcast intents forwarded to its implementers.
 */
interface IABReceiverCommunicator
{
	/**
	 * Called with each broadcast intent forwarded by the receiver.
	 */
	public void onNewBroadcastReceived( Intent intent );
}
