/*
 * Both transfers go through send, which points the request at the upstream URL and names the image
 * by session, batch, image id and version as URL parameters. It then runs the request as an
 * HttpTransaction with the caller's response handler. Upload attaches the bytes as the PUT body,
 * and download reads the response body back as bytes.
 */
package com.valraria.core.localcacheclient;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.valraria.client.tools.http.HttpMethods;
import com.valraria.client.tools.http.HttpRequest;
import com.valraria.client.tools.http.HttpTransaction;
import com.valraria.client.tools.http.SimpleResponseHandler;
import com.valraria.scanning.rpc.UpStreamServerUrlProvider;

import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

/**
 * Moves image bytes to and from the upstream image server: PUT uploads one version of an image,
 * GET fetches it back (404 = the server has none), both on {upstream}/api/image/data.
 */
@Singleton
public class HttpImageProvider {

	public static final String Path_ImageData = "/api/image/data";

	@Inject
	UpStreamServerUrlProvider _upStreamServerUrlProvider;

	public void uploadImageData(String sessionId, long batchId, long imageId, int version, final byte[] data) {
		HttpRequest request = new HttpRequest() {
			@Override
			public HttpRequestBase toHttpRequestBase() throws URISyntaxException {
				// The cast holds because send sets the method to PUT before the transaction is
				// executed, so the base request built from it is an HttpPut.
				HttpPut put = (HttpPut) super.toHttpRequestBase();
				put.setEntity(new ByteArrayEntity(data));
				return put;
			}
		};
		send(request, HttpMethods.PUT, sessionId, batchId, imageId, version, new SimpleResponseHandler<Void>());
	}

	/** Returns null when the server has no such image. */
	public byte[] downloadImageData(String sessionId, long batchId, long imageId, int version) {
		return send(new HttpRequest(), HttpMethods.GET, sessionId, batchId, imageId, version, new SimpleResponseHandler<byte[]>() {
			@Override
			public byte[] processSuccess(HttpResponse response) throws Exception {
				return EntityUtils.toByteArray(response.getEntity());
			}

			@Override
			public byte[] processError(HttpResponse response) throws Exception {
				// A 404 becomes a null result instead of an error, and any other error status goes
				// to the default handling.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
					return null;
				}
				return super.processError(response);
			}
		});
	}

	<T> T send(final HttpRequest request, HttpMethods method, String sessionId, long batchId, long imageId, int version,
			final ResponseHandler<T> handler) {
		request.setMethod(method);
		// The upstream URL is read on every call, so a new value in the provider applies to the
		// next transfer. For batch 7, image 42, version 3, the request carries batchId=7,
		// imageId=42 and version=3 besides the session.
		request.setUrl(_upStreamServerUrlProvider.get().subPath(Path_ImageData));
		request.addUrlParm("sess", sessionId);
		request.addUrlParm("batchId", String.valueOf(batchId));
		request.addUrlParm("imageId", String.valueOf(imageId));
		request.addUrlParm("version", String.valueOf(version));
		return new HttpTransaction<T>() {
			@Override
			public HttpRequest prepareRequest() {
				return request;
			}

			@Override
			public ResponseHandler<T> createResponseHandler() {
				return handler;
			}
		}.execute();
	}
}
