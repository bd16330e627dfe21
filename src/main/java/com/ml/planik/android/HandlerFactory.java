package com.ml.planik.android;

import android.os.Handler;
import android.os.Looper;

import com.ml.planik.platform.Platform;

/**
 * Platform.CallbackFactory on the main thread's Handler: a callback invalidates its source on
 * the main thread, after the given delay in ms.
 */
public class HandlerFactory implements Platform.CallbackFactory {
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public Platform.Callback create(final Platform.Invalidator source) {
		return new Platform.Callback() {
			@Override
			public void accept(int delayMs) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						source.invalidate();
					}
				}, delayMs);
			}
		};
	}
}
