/*
 * Makes one blocking round trip per RPCAction. serialize builds the body, the anonymous
 * HttpObjectTransaction sets URL, cookie and headers, and its response handler checks the status
 * and deserializes the answer. The session id is read from the provider when the request is
 * prepared. A Throwable answer is rethrown wrapped rather than returned; any other answer is cast
 * to the caller's expected type.
 */
package com.valraria.scanning.rpc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.valraria.client.tools.ServerUrlProvider;
import com.valraria.client.tools.SessionIdProvider;
import com.valraria.client.tools.http.HttpObjectTransaction;
import com.valraria.client.tools.http.HttpRequest;
import com.valraria.client.tools.http.ObjectInputStreamResponseHandler;
import com.valraria.client.tools.rpc.RPCAction;
import com.valraria.client.tools.rpc.RPCClientInterface;
import com.valraria.client.tools.rpc.RPCException;
import com.valraria.client.tools.rpc.RPCStatusChecker;

import net.model3.lang.ExceptionPropagator;
import net.model3.logging.Log;
import net.model3.logging.LogHelper;

/**
 * Sends an RPCAction to the server: the action is serialized (gzipped when it says so) and POSTed to
 * {server}/rpc{pathSuffix} with the sess cookie. The answer is the serialized result; a Throwable as
 * answer is the server-side failure, rethrown here as RPCException.
 */
@Singleton
public class HttpRpcClient implements RPCClientInterface {

	public static final String Path = "/rpc";

	private static final Log logger = LogHelper.getLog();

	@Inject
	ServerUrlProvider _serverUrlProvider;
	@Inject
	SessionIdProvider _sessionIdProvider;
	@Inject
	RPCStatusChecker _statusChecker;

	@Override
	public <T> T execute(final RPCAction action) throws RPCException {
		// The action is serialized once, before any HTTP work, so a non-serializable argument
		// fails before anything is sent.
		final byte[] payload = serialize(action);
		Object result = new HttpObjectTransaction<Object>() {
			@Override
			public HttpRequest prepareRequest() {
				HttpRequest request = new HttpRequest() {
					@Override
					public HttpRequestBase toHttpRequestBase() throws URISyntaxException {
						// This keeps the base request and only attaches the serialized action as
						// its body. The cast to HttpPost means this works only when the base
						// request is a POST.
						HttpRequestBase post = super.toHttpRequestBase();
						((HttpPost) post).setEntity(new ByteArrayEntity(payload));
						return post;
					}
				};
				request.setUrl(_serverUrlProvider.get().subPath(Path + action.getPathSuffix()));
				request.addCookie("sess", _sessionIdProvider.get());
				if (action.isGzippedPayload()) {
					request.addHeader("Content-Encoding", "gzip");
				}
				return request;
			}

			@Override
			public ResponseHandler<Object> createResponseHandler() {
				return new ResponseHandler<Object>() {
					@Override
					public Object handleResponse(HttpResponse response) {
						try {
							int status = response.getStatusLine().getStatusCode();
							byte[] bytes = EntityUtils.toByteArray(response.getEntity());
							// The status checker sees every answer, failures included, before the
							// status is judged here.
							_statusChecker.processHttpStatus(status, bytes);
							if (!isSuccess(status)) {
								throw new RPCException("status " + status + " for " + action.getName(), null);
							}
							ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
							// Deserialization is limited to the classes the shared filter allows,
							// so an answer of any other class is rejected while it is being read.
							in.setObjectInputFilter(ObjectInputStreamResponseHandler.Classes);
							return in.readObject();
						}
						catch (Exception e) {
							throw ExceptionPropagator.throwUnchecked(e);
						}
					}
				};
			}
		}.execute();
		// A server-side failure arrives as an ordinary serialized answer, so it is recognised only
		// here, by its type, and wrapped with it as the cause.
		if (result instanceof Throwable) {
			logger.warn("{} failed on the server", action.getName());
			throw new RPCException(action.getName() + " failed on the server: " + result, (Throwable) result);
		}
		@SuppressWarnings("unchecked")
		T t = (T) result;
		return t;
	}

	byte[] serialize(RPCAction action) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The gzip stream wraps the buffer, so closing the object stream also writes the gzip
			// trailer before the bytes are read out.
			OutputStream out = action.isGzippedPayload() ? new GZIPOutputStream(bytes) : bytes;
			try (ObjectOutputStream objects = new ObjectOutputStream(out)) {
				objects.writeObject(action);
			}
			return bytes.toByteArray();
		}
		catch (Exception e) {
			throw ExceptionPropagator.throwUnchecked(e);
		}
	}
}
