/*
 * Turns the stop action from either export notification into a stop command for its service, then
 * tells the matching save screen the export stopped. The two action strings differ, so each
 * broadcast reaches only one branch.
 */
package com.media.soltara.slideshow.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.media.soltara.slideshow.editor.SaveVideoActivity;
import com.media.soltara.slideshow.ui.SaveActivity;

/**
 * Relays a notification's stop action to the matching service and sends its stopped message to the
 * open save screen.
 */
public class StopReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Calling equals on the constant handles an intent with no action, which matches neither
		// branch and is ignored.
		if (ExportSlideshowService.actionStopEncode.equals(intent.getAction())) {
			Intent notificationIntent = new Intent(context, ExportSlideshowService.class);
			notificationIntent.setAction(ExportSlideshowService.actionStopEncode);
			context.startService(notificationIntent);
			// The stopped message is sent at once, without waiting for the service to handle the
			// stop command.
			if (SaveActivity.messageHandler != null) {
				SaveActivity.messageHandler.sendEmptyMessage(SaveActivity.msgShowStopped);
			}
		} else if (ExportVideoService.actionStopEncode.equals(intent.getAction())) {
			Intent notificationIntent = new Intent(context, ExportVideoService.class);
			notificationIntent.setAction(ExportVideoService.actionStopEncode);
			context.startService(notificationIntent);
			if (SaveVideoActivity.messageHandler != null) {
				SaveVideoActivity.messageHandler.sendEmptyMessage(SaveVideoActivity.MSG_STOPPED);
			}
		}
	}
}
