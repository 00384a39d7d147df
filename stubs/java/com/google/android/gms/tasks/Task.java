// Stand-in for Google Play services' Task (play-services-tasks): a finished task whose listeners
// run on the main thread, as Play services calls them.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult>
{
	private final TResult result;

	private Task(TResult result)
	{
		this.result = result;
	}

	public static <TResult> Task<TResult> forResult(TResult result)
	{
		return new Task<>(result);
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener)
	{
		new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
		return this;
	}

	/** The task has its result, so the listener is never called. */
	public Task<TResult> addOnFailureListener(OnFailureListener listener)
	{
		return this;
	}
}
