/*
 * Forwards integer event codes to the main thread through one shared Handler bound to the main
 * Looper; post queues an empty message carrying the code.
 */
package com.meltario.vpn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class EventDispatcher implements Handler.Callback {

	private final Context appContext;
	private final Handler handler;
	private static EventDispatcher instance;
	private EventDispatcher(Context context) {
		appContext = context;
		handler = new Handler(Looper.getMainLooper(), this);
	}
	
	public static void init(Context context) {
		instance = new EventDispatcher(context);
	}

	@Override
	public boolean handleMessage(Message msg) {
		return true;
	}

	public static void post(int msgWhat) {
		// Codes posted before init are dropped, because instance is still null.
		if(instance != null) instance.handler.sendEmptyMessage(msgWhat);
	}

}
