// Stand-in for the application server: the HTTP endpoints the client calls, over an in-memory store.
package com.valraria.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import com.google.inject.AbstractModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valraria.client.tools.rpc.RPCAction;
import com.valraria.corp.User;
import com.valraria.scanning.dao.ClientScanningDao;
import com.valraria.scanning.dao.ScanningDao;

import net.model3.guice.DependencyInjector;
import net.model3.logging.Log;
import net.model3.logging.LogHelper;
import net.model3.logging.SimpleLoggingConfigurator;

/**
 * Starts with its port (default 8082) on the loopback address only. Sessions are made by
 * /api/login; the DAO calls arrive on /rpc as serialized RPCActions and run on the store, which
 * ClientScanningDao and ScanningDao are bound to here.
 */
public class ServerStandIn {

	private static final Log logger = LogHelper.getLog();

	final StoreScanningDao _store = new StoreScanningDao();
	final Map<String, User> _sessions = new ConcurrentHashMap<String, User>();
	final Map<String, byte[]> _images = new ConcurrentHashMap<String, byte[]>();

	public static void main(String[] args) throws Exception {
		new SimpleLoggingConfigurator().addConsoleAppender();
		org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.INFO);
		new ServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8082);
	}

	/** Seeds the store, binds the DAO to it and starts listening on 127.0.0.1:port. */
	ServerStandIn(int port) throws IOException {
		DependencyInjector.addModule(new AbstractModule() {
			@Override
			protected void configure() {
				bind(ClientScanningDao.class).toInstance(_store);
				bind(ScanningDao.class).toInstance(_store);
			}
		});
		try (InputStream seed = ServerStandIn.class.getResourceAsStream("/seed-data.txt")) {
			new SeedReader(_store).read(seed);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
		logger.info("server stand-in listening on {}", server.getAddress());
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
			User cookieUser = session(cookieSession(ex));
			User queryUser = session(query.get("sess"));
			if (path.equals("/api/login")) {
				// like a servlet's getParameter: the query first, then the form body
				parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).forEach(query::putIfAbsent);
				User user = _store.authenticate(query.get("u"), query.get("p"));
				if (user == null) {
					reply(ex, 401, "Invalid username and/or password");
				}
				else {
					String sessionId = UUID.randomUUID().toString();
					_sessions.put(sessionId, user);
					reply(ex, 201, sessionId);
				}
			}
			else if (path.equals("/api/heartbeat") || path.equals("/actions/ping")) {
				reply(ex, queryUser == null ? 401 : 200, queryUser == null ? "not logged in" : "OK");
			}
			else if (path.equals("/api/getUserName") || path.equals("/api/getUserId")) {
				if (cookieUser == null) {
					reply(ex, 401, "not logged in");
				}
				else {
					reply(ex, 200, path.endsWith("Name") ? cookieUser.getLoginName() : String.valueOf(cookieUser.id.get()));
				}
			}
			else if (path.startsWith("/rpc")) {
				if (cookieUser == null) {
					reply(ex, 401, "not logged in");
				}
				else {
					rpc(ex, cookieUser);
				}
			}
			else if (path.equals("/api/image/conversionserverurl")) {
				reply(ex, 404, "no separate conversion server");
			}
			else if (path.equals("/api/image/data") || path.equals("/api/image/convert")) {
				if (queryUser == null) {
					reply(ex, 401, "not logged in");
				}
				else if (path.endsWith("convert")) {
					convert(ex, query.get("pdfFileName"));
				}
				else {
					String key = query.get("batchId") + "/" + query.get("imageId") + "/" + query.get("version");
					if (ex.getRequestMethod().equals("PUT")) {
						_images.put(key, ex.getRequestBody().readAllBytes());
						reply(ex, 200, "stored " + key);
					}
					else if (_images.containsKey(key)) {
						reply(ex, 200, _images.get(key));
					}
					else {
						reply(ex, 404, "no image " + key);
					}
				}
			}
			else {
				reply(ex, 404, "no such path " + path);
			}
		}
		catch (Throwable t) {
			logger.error("request {} failed", ex.getRequestURI(), t);
			reply(ex, 500, String.valueOf(t));
		}
	}

	/** Runs one serialized RPCAction as the session's user; a failure goes back as the answer. */
	void rpc(HttpExchange ex, User user) throws IOException {
		InputStream in = ex.getRequestBody();
		if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		Object result;
		StoreScanningDao.caller.set(user);
		try {
			RPCAction action = (RPCAction) new ObjectInputStream(in).readObject();
			result = action.execute();
		}
		catch (Throwable t) {
			result = t;
		}
		finally {
			StoreScanningDao.caller.remove();
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(result);
		}
		catch (IOException e) {
			// an answer that does not serialize goes back as a plain failure
			bytes.reset();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(new RuntimeException(String.valueOf(result instanceof Throwable ? result : e)));
			}
		}
		reply(ex, 200, bytes.toByteArray());
	}

	/** Renders each page of the PDF in the body into one multi-page TIFF (200 dpi, black and white). */
	void convert(HttpExchange ex, String pdfFileName) throws IOException {
		PDDocument pdf;
		try {
			pdf = Loader.loadPDF(ex.getRequestBody().readAllBytes());
		}
		catch (IOException e) {
			logger.warn("cannot read the PDF {}", pdfFileName, e);
			reply(ex, 400, "cannot read the PDF " + pdfFileName + ": " + e.getMessage());
			return;
		}
		ByteArrayOutputStream tiff = new ByteArrayOutputStream();
		try (PDDocument doc = pdf; ImageOutputStream out = ImageIO.createImageOutputStream(tiff)) {
			ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
			writer.setOutput(out);
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionType("CCITT T.6");
			writer.prepareWriteSequence(null);
			PDFRenderer renderer = new PDFRenderer(doc);
			for (int page = 0; page < doc.getNumberOfPages(); page++) {
				BufferedImage image = renderer.renderImageWithDPI(page, 200, ImageType.BINARY);
				TIFFDirectory tags = TIFFDirectory.createFromMetadata(
						writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param));
				BaselineTIFFTagSet baseline = BaselineTIFFTagSet.getInstance();
				for (int tag : new int[] { BaselineTIFFTagSet.TAG_X_RESOLUTION, BaselineTIFFTagSet.TAG_Y_RESOLUTION }) {
					tags.addTIFFField(new TIFFField(baseline.getTag(tag), TIFFTag.TIFF_RATIONAL, 1, new long[][] { { 200, 1 } }));
				}
				tags.addTIFFField(new TIFFField(baseline.getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT),
						BaselineTIFFTagSet.RESOLUTION_UNIT_INCH));
				writer.writeToSequence(new IIOImage(image, null, tags.getAsMetadata()), param);
			}
			writer.endWriteSequence();
			writer.dispose();
		}
		logger.debug("converted {} into {} bytes of TIFF", pdfFileName, tiff.size());
		reply(ex, 200, tiff.toByteArray());
	}

	/** The user of that live session; null for none. */
	User session(String sessionId) {
		return sessionId == null ? null : _sessions.get(sessionId);
	}

	static String cookieSession(HttpExchange ex) {
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				String[] kv = cookie.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("sess")) {
					return kv[1];
				}
			}
		}
		return null;
	}

	static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String parm : rawQuery.split("&")) {
				String[] kv = parm.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	static void reply(HttpExchange ex, int status, String body) throws IOException {
		reply(ex, status, body.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends the body, gzipped when the client accepts it. */
	static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip") && body.length > 0) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
				out.write(body);
			}
			body = zipped.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
