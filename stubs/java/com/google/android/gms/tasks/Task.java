// Stand-in for Google Play services' Task (play-services-tasks): a finished task whose listeners
// run on the main thread, as Play services calls them.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult>
{
	private final TResult result;
	private final Exception exception;

	private Task(TResult result, Exception exception)
	{
		this.result = result;
		this.exception = exception;
	}

	public static <TResult> Task<TResult> forResult(TResult result)
	{
		return new Task<>(result, null);
	}

	public static <TResult> Task<TResult> forException(Exception exception)
	{
		return new Task<>(null, exception);
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener)
	{
		if (exception == null)
			new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
		return this;
	}

	public Task<TResult> addOnFailureListener(OnFailureListener listener)
	{
		if (exception != null)
			new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(exception));
		return this;
	}
}
