/*
 * Imports PDF files as scanned images. The user picks one or more PDFs in a Swing file chooser,
 * and each is uploaded by HTTP PUT to a conversion service. The TIFF that comes back is written to
 * a per-run temporary directory, and each TIFF is then split by the inherited tiffSplitFile. The
 * service address is first requested from the main server; if that call does not answer with
 * status 200, the main server's own convert endpoint is used with the session id.
 */
package com.valraria.client.scanning;

import com.valraria.client.tools.ServerUrlProvider;
import com.valraria.client.tools.SessionIdProvider;
import com.valraria.core.util.DeployEdgeProperties;
import com.valraria.util.PdfFileFilter;
import com.valraria.util.guice.Directories;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.JFileChooser;

import net.model3.collections.ListX;
import net.model3.logging.Log;
import net.model3.logging.LogHelper;
import net.model3.net.UrlX;
import net.model3.newfile.Directory;
import net.model3.newfile.File;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PutMethod;

public class PdfChooserImageSource extends TiffImageSource {

	private static final Log logger = LogHelper.getLog(PdfChooserImageSource.class);
	@Inject
	Directories _clientDirectories;
	@Inject
	ServerUrlProvider _serverUrlProvider;
	@Inject
	SessionIdProvider _sessionIdProvider;
	@Inject
	DeployEdgeProperties _deployEdgeProperties;

	SimpleDateFormat _simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

	public PdfChooserImageSource() {
		super(null, false);
	}

	@Override
	public void startImport(ImageSourceCallback imageSourceCallback) {
		_imageSourceCallback = imageSourceCallback;
		JFileChooser jFileChooser = new JFileChooser();
		jFileChooser.setMultiSelectionEnabled(false);
		jFileChooser.setFileFilter(new PdfFileFilter());
		jFileChooser.setMultiSelectionEnabled(true);
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Cancelling the dialog returns without starting image processing or touching any file.
		if (JFileChooser.APPROVE_OPTION == jFileChooser.showOpenDialog(null)) {
			_importProcessor.onImageProcessingStarted();
			java.io.File[] selectedFiles = jFileChooser.getSelectedFiles();
			List<File> tifFiles = convertPdfsToTifs(selectedFiles);
			for (File file : tifFiles) {
				tiffSplitFile(file, false);
			}
		}
	}

	public List<File> convertPdfsToTifs(java.io.File[] pdfFiles) {
		List<File> tifFiles = ListX.create();
		try {
			// The timestamp pattern gives each run, to the second, its own subdirectory under the
			// conversion temp directory.
			String timeStamp = _simpleDateFormat.format(new Date());
			Directory tempDir = _clientDirectories.conversionTemp().subdir(timeStamp);
			tempDir.makeDirectories();
			for (java.io.File pdfFile : pdfFiles) {
				File tifFile = convertPdfToTif(pdfFile, tempDir);
				if (tifFile != null) {
					tifFiles.add(tifFile);
				}
			}
		} catch (Exception x) {
			logger.error("unable to convert pdf files to a tifs");
		}
		return tifFiles;
	}

	public File convertPdfToTif(java.io.File pdfJavaFile, Directory tempDir) throws IOException {
		File tifFile = null;
		logger.debug("convertPdfToTif -- tempDir=" + tempDir.getCanonicalPath());
		try {
			File pdfFile = new File(pdfJavaFile.getCanonicalPath());
			logger.debug("convertPdfToTif -- pdfFile=" + pdfFile.getCanonicalPath());
			// Spaces are removed from the base name before .tif is appended.
			String tifBaseName= pdfFile.getBaseFilename().replaceAll(" ", "");
			tifFile = tempDir.file(tifBaseName + ".tif");
			logger.debug("convertPdfToTif -- tifFile=" + tifFile.getCanonicalPath());
			InputStream tifStream = sendFileForConversion(pdfFile);
			tifFile.write(tifStream);
		} catch (Exception x) {
			logger.error("unable to convert to file {} to a tif", pdfJavaFile.getCanonicalPath(), x);
		}
		return tifFile;
	}

	public InputStream sendFileForConversion(File pdfFile) {
		try {
			HttpClient client = new HttpClient();
			UrlX conversionServerUrl = getConversionServerUrl(client);
			// the file name goes into the query string, so it must be url encoded
			String pdfFileName= URLEncoder.encode(pdfFile.getName().replaceAll(" ", ""), "UTF-8");
			PutMethod method;
			// A reachable conversion server receives the deploy's TIFF profile name; the fallback
			// on the main server is identified by the session id instead.
			if (conversionServerUrl != null) {
				conversionServerUrl = conversionServerUrl.subPath("/api/image/convert");
				method = new PutMethod(conversionServerUrl + "?pdfFileName=" + pdfFileName + "&profileName=" + _deployEdgeProperties.getTiffConversionProfileName());
				return executeConvertRequest(client, method, pdfFile);
			} else {
				conversionServerUrl = _serverUrlProvider.get().subPath("/api/image/convert");
				method = new PutMethod(conversionServerUrl + "?sess=" + _sessionIdProvider.get() + "&pdfFileName=" + pdfFileName);
				return executeConvertRequest(client, method, pdfFile);
			}
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
	}

	/**
	 * Returns null when the call fails or the status is not 200, which selects the fallback in
	 * sendFileForConversion; otherwise the response body is taken as the service's base URL.
	 */
	private UrlX getConversionServerUrl(HttpClient client) {
		try {
			UrlX url = _serverUrlProvider.get().subPath("/api/image/conversionserverurl");
			GetMethod method = new GetMethod(url.toString());
			logger.debug("calling {}", method.getURI());
			client.executeMethod(method);
			if (method.getStatusCode() != HttpStatus.SC_OK) return null;
			String conversionServerUrl = method.getResponseBodyAsString();
			return new UrlX(conversionServerUrl);
		} catch (IOException x) {
			logger.error("unable to get conversion server url", x);
			return null;
		}
	}

	private InputStream executeConvertRequest(HttpClient client, PutMethod method, File pdfFile) throws IOException {
		// The PDF stream is read during executeMethod and closed right after, before the response
		// is examined.
		try (InputStream pdfStream = pdfFile.createInputStream()) {
			method.setRequestEntity(new InputStreamRequestEntity(pdfStream));
			logger.debug("sending {} to {}", pdfFile, method.getURI());
			client.executeMethod(method);
		}
		// A non-200 status is only logged; the response body is still returned and written out as
		// the TIFF.
		if (method.getStatusCode() != HttpStatus.SC_OK) {
			logger.error("unable to send pdf files for conversion\n{} - {}", method.getStatusCode(), method.getStatusText());
		}
		return method.getResponseBodyAsStream();
	}
}
