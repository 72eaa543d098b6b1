/*
 * Turns a GET reply into an object of the given class: the body is decoded as text in the charset
 * its headers name, then handed to Gson. Parsing happens in parseNetworkResponse on Volley's
 * worker thread. The built object is stored with the reply's cache headers and reaches the
 * listener on the main thread through deliverResponse.
 */
package com.briravik.englishbook;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

/**
 * A GET request whose JSON reply Gson turns into an object of the given class. A reply that does
 * not parse goes to the error listener.
 */
public class GsonRequest<T> extends Request<T> {
	private final Gson mGson = new Gson();
	private final Class<T> mClass;
	private final Response.Listener<T> mListener;

	public GsonRequest(String url, Class<T> clazz, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		mClass = clazz;
		mListener = listener;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// When the headers name no charset, HttpHeaderParser falls back to ISO-8859-1.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			return Response.success(mGson.fromJson(json, mClass),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// Decoding errors and JSON errors both become a ParseError, which Volley delivers to
			// the error listener rather than to mListener.
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		mListener.onResponse(response);
	}
}
