package com.lorretor.android.network;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.lorretor.android.fastparser.FastJSONPreprocessor;
import com.lorretor.android.volley.VolleyExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request run by a VolleyExecutor. Params go into the query string; the body is the one
 * given with withBody, else the request's parts: form-urlencoded, or multipart when a file is
 * among them. The answer body goes through the preprocessors in order and reaches the callback
 * on the main thread.
 */
public class DataRequest {

	/** The url prefixes, at the index of Volley's Method code (GET 0, POST 1, PUT 2, DELETE 3). */
	private static final String[] METHOD_PREFIXES = {"GET:", "POST:", "PUT:", "DELETE:"};

	private final VolleyExecutor mExecutor;
	private final HttpRequest mRequest = new HttpRequest();

	/** The request starts with the executor's current retry policy. */
	public DataRequest(VolleyExecutor executor) {
		mExecutor = executor;
		mRequest.setRetryPolicy(executor.getRetryPolicy());
	}

	public HttpRequest getRequest() {
		return mRequest;
	}

	/** The address after an optional method prefix: "POST:http://host/users" posts, no prefix gets. */
	public void setUrl(String url) {
		mRequest.mMethod = Request.Method.GET;
		for (int method = 0; method < METHOD_PREFIXES.length; method++) {
			if (url.startsWith(METHOD_PREFIXES[method])) {
				mRequest.mMethod = method;
				url = url.substring(METHOD_PREFIXES[method].length());
			}
		}
		mRequest.mUrl = url;
	}

	/** The content type of a body given with withBody. */
	public void setContentType(String contentType) {
		mRequest.mContentType = contentType;
	}

	public void addHeader(String name, String value) {
		mRequest.mHeaders.put(name, value);
	}

	public void addHeaders(Map<String, String> headers) {
		mRequest.mHeaders.putAll(headers);
	}

	/** Query string parameters. */
	public void addParams(Map<String, String> params) {
		mRequest.mQueryParams.putAll(params);
	}

	public void withBody(String body) {
		mRequest.mBody = body;
	}

	public void addPreprocessor(FastJSONPreprocessor<?> preprocessor) {
		mRequest.mPreprocessors.add(preprocessor);
	}

	public void execute(RequestCallback callback) {
		mRequest.mCallback = callback;
		mExecutor.execute(mRequest);
	}

	/**
	 * The Volley request behind a DataRequest.
	 */
	public static class HttpRequest extends Request<Object> {

		private static final String BOUNDARY = "----DataRequestBoundary7MA4YWxk";

		private int mMethod = Method.GET;
		private String mUrl;
		private String mContentType;
		private String mBody;
		private final HashMap<String, String> mHeaders = new HashMap<>();
		private final LinkedHashMap<String, String> mQueryParams = new LinkedHashMap<>();
		private final LinkedHashMap<String, String> mParts = new LinkedHashMap<>();
		private final LinkedHashMap<String, String> mFiles = new LinkedHashMap<>();
		private final List<FastJSONPreprocessor<?>> mPreprocessors = new ArrayList<>();
		private RequestCallback mCallback;

		HttpRequest() {
			super(Method.GET, null, null);
		}

		/** The timeout in ms, without retries. */
		public void setTimeOut(int timeout) {
			setRetryPolicy(new DefaultRetryPolicy(timeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		}

		/** A file part (the file at path) if isFile, else a text part. */
		public void addPart(String name, String path, boolean isFile) {
			(isFile ? mFiles : mParts).put(name, path);
		}

		public void addPart(String name, String value) {
			mParts.put(name, value);
		}

		/** Form parameters of the body. */
		public void addParams(Map<String, String> params) {
			mParts.putAll(params);
		}

		@Override
		public int getMethod() {
			return mMethod;
		}

		@Override
		public String getUrl() {
			if (mQueryParams.isEmpty())
				return mUrl;
			return mUrl + (mUrl.contains("?") ? "&" : "?") + encode(mQueryParams);
		}

		@Override
		public Map<String, String> getHeaders() {
			return mHeaders;
		}

		@Override
		public String getBodyContentType() {
			if (mBody != null)
				return mContentType != null ? mContentType : super.getBodyContentType();
			if (!mFiles.isEmpty())
				return "multipart/form-data; boundary=" + BOUNDARY;
			return "application/x-www-form-urlencoded; charset=utf-8";
		}

		@Override
		public byte[] getBody() throws AuthFailureError {
			if (mBody != null)
				return mBody.getBytes(StandardCharsets.UTF_8);
			if (!mFiles.isEmpty())
				return multipart();
			if (!mParts.isEmpty())
				return encode(mParts).getBytes(StandardCharsets.UTF_8);
			return null;
		}

		@Override
		protected Response<Object> parseNetworkResponse(NetworkResponse response) {
			try {
				Object data = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
				for (FastJSONPreprocessor<?> preprocessor : mPreprocessors)
					data = preprocessor.process(data);
				return Response.success(data, null);
			} catch (Exception e) {
				return Response.error(new ParseError(e));
			}
		}

		@Override
		protected void deliverResponse(Object data) {
			mCallback.done(new RequestResponse<>(data), null, null);
		}

		/** The error text is the body the server answered with, else the error's message. */
		@Override
		public void deliverError(VolleyError error) {
			String message = error.getMessage();
			if (error.networkResponse != null && error.networkResponse.data != null)
				message = new String(error.networkResponse.data, StandardCharsets.UTF_8);
			mCallback.done(null, error, message);
		}

		private static String encode(Map<String, String> params) {
			StringBuilder builder = new StringBuilder();
			try {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					if (builder.length() > 0)
						builder.append('&');
					builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
			return builder.toString();
		}

		private byte[] multipart() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				for (Map.Entry<String, String> part : mParts.entrySet())
					out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + part.getKey()
							+ "\"\r\n\r\n" + part.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
				for (Map.Entry<String, String> file : mFiles.entrySet()) {
					String fileName = new File(file.getValue()).getName();
					String type = URLConnection.guessContentTypeFromName(fileName);
					out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
							+ "\"; filename=\"" + fileName + "\"\r\nContent-Type: "
							+ (type != null ? type : "application/octet-stream") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
					out.write(Files.readAllBytes(new File(file.getValue()).toPath()));
					out.write("\r\n".getBytes(StandardCharsets.UTF_8));
				}
				out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				// Volley reports an exception from getBody to the callback as a VolleyError.
				throw new UncheckedIOException(e);
			}
			return out.toByteArray();
		}
	}
}
