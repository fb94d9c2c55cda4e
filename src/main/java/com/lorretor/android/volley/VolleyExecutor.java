package com.lorretor.android.volley;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.NoCache;

/**
 * Runs requests on a Volley queue over the given HTTP stack, without a response cache. Volley
 * delivers their answers on the main thread.
 */
public class VolleyExecutor {

	private final RequestQueue mQueue;
	private volatile RetryPolicy mRetryPolicy = new DefaultRetryPolicy();

	public VolleyExecutor(HttpStack stack) {
		mQueue = new RequestQueue(new NoCache(), new BasicNetwork(stack));
		mQueue.start();
	}

	/** The policy that requests created from now on start with. */
	public void setRetryPolicy(RetryPolicy retryPolicy) {
		mRetryPolicy = retryPolicy;
	}

	public RetryPolicy getRetryPolicy() {
		return mRetryPolicy;
	}

	public RequestQueue getQueue() {
		return mQueue;
	}

	/** Cancels every request still queued or running; their callbacks are not called. */
	public void cancelRequests() {
		mQueue.cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
	}

	public void execute(Request<?> request) {
		request.setShouldCache(false);
		mQueue.add(request);
	}
}
