/*
 * Turns audio broadcasts into commands for MrswServiceAudioController. It tracks whether the
 * service is running from the "action.UPDATE_RUNNING_STATE" broadcast that the service sends, and
 * ignores every other action while that flag is false. Audio becoming noisy sends a pause, and a
 * media-button key-down is mapped to a controller action; key-up events and unmapped keys are
 * dropped.
 */
package jp.co.dalvozo.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * オーディオコントローラー用のひとつのIntentをまとめるレシーバです
 */
public class MrswReceiverAudioController extends BroadcastReceiver
{
	private static final String logTag = MrswReceiverAudioController.class.getSimpleName();
	
	private boolean serviceRunning = false;
	
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if (action.equals("action.UPDATE_RUNNING_STATE") == true)
		{
			// Stored here and used to gate later broadcasts to this receiver.
			serviceRunning = intent.getBooleanExtra("extra.RUNNING_STATE", false);
		}
		else if (serviceRunning == false)
		{
			return;
		}
		else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY) == true)
		{
			Intent serviceIntent = new Intent(context, MrswServiceAudioController.class);
			
			serviceIntent.setAction("action.CONTROLLER_PAUSE");
			context.startService(serviceIntent);
		}
		else if (action.equals(Intent.ACTION_MEDIA_BUTTON) == true)
		{
			KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
			
			// Only key-down passes, so a press and release sends one command.
			if (event.getAction() != KeyEvent.ACTION_DOWN)
			{
				return;
			}
			
			Intent serviceIntent = new Intent(context, MrswServiceAudioController.class);
			
			switch (event.getKeyCode())
			{
			// The headset hook toggles play and pause, just like the play/pause key.
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				serviceIntent.setAction("action.CONTROLLER_PLAYPAUSE");
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				serviceIntent.setAction("action.CONTROLLER_PLAY");
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				serviceIntent.setAction("action.CONTROLLER_PAUSE");
				break;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				serviceIntent.setAction("action.CONTROLLER_STOP");
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				serviceIntent.setAction("action.CONTROLLER_SKIP");
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				serviceIntent.setAction("action.CONTROLLER_BACKSKIP");
				break;
			default:
				return;
			}
			
			context.startService(serviceIntent);
		}
	}

}
