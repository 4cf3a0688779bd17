/*
 * Runs as a standalone tool that uploads one TIFF file's bytes to an image cache. It reads a
 * session token, sets it and a local upstream server address on the injected providers, reads the
 * file, and passes the bytes to the HTTP image provider.
 */
package playground;

import com.valraria.client.tools.SessionIdProvider;
import com.valraria.core.localcacheclient.HttpImageProvider;
import com.valraria.scanning.rpc.UpStreamServerUrlProvider;
import com.valraria.util.ToolRunner;
import com.google.inject.Inject;

import net.model3.net.UrlX;
import net.model3.newfile.File;
import net.model3.util.PasswordGetter;

public class ImageUploader extends ToolRunner {

	public static void main(final String[] args) {
		startFromMain();
	}

	@Inject
	HttpImageProvider _cacheProvider;

	@Inject
	UpStreamServerUrlProvider _upStreamServerUrlProvider;

	@Inject
	SessionIdProvider _sessionIdProvider;

	@Override
	protected void run() throws Exception {
		// The same token is stored in the session provider and passed again to the upload call.
		final String sessionId = PasswordGetter.get("superUserToken");
		_sessionIdProvider.set(sessionId);
		_upStreamServerUrlProvider.set(new UrlX("http://localhost:8082"));
		// The file to upload is the system property "tiff".
		final File f = new File(System.getProperty("tiff", "/Users/someuser/_a/10075099-1732071-0.tiff"));
		final byte[] ba = f.readBytes();
		_cacheProvider.uploadImageData(sessionId, 10075099l, 1732071, 0, ba);
	}

}
