/*
 * Standalone run of a full import of one TIFF file. Guice injects the demo and its providers. init
 * reads settings, sets the server and upstream URLs, then logs in and stores the session id. run
 * creates and inserts a new scan batch, builds an ImportProcessorImpl with a blank page indexer,
 * and starts processing. The completion listener exits the JVM.
 */
package com.valraria.client.scanning;

import com.valraria.client.tools.ServerUrlProvider;
import com.valraria.client.tools.SessionIdProvider;
import com.valraria.client.tools.login.LoginTool;
import com.valraria.corp.BatchType;
import com.valraria.corp.Location;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.rules.Stage;
import com.valraria.scanning.dao.ClientScanningDao;
import com.valraria.scanning.rpc.UpStreamServerUrlProvider;
import com.valraria.util.UserContext;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.io.InputStream;
import java.sql.Date;
import java.util.Properties;

import net.model3.guice.DependencyInjector;
import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;
import net.model3.logging.SimpleLoggingConfigurator;
import net.model3.net.UrlX;
import net.model3.newfile.Directory;
import net.model3.newfile.File;

public class ImportProcessorDemo
{
	private static final Logger logger = LoggerHelper.getLogger();

	public static void main(String[] args) throws Exception
	{
		// Logging is configured before the injector is built, so log output from injection reaches
		// the console appender.
		new SimpleLoggingConfigurator().addEclipseConsoleAppender();
		ImportProcessorDemo d = DependencyInjector.getInstance(ImportProcessorDemo.class);
		d.run();
	}

	/**
	 * Fixed defaults that init replaces when the serverUrl or upStreamServerUrl settings are
	 * present.
	 */
	String _serverUrl = "https://deploy.example/rpc";
	String _cacheServerUrl = "https://scan.example/";

	/**
	 * Built lazily by getProperty from the system properties plus every build.properties file
	 * found.
	 */
	Properties _buildProperties;

	@Inject
	SessionIdProvider _sessionIdProvider;
	@Inject
	ServerUrlProvider _serverUrlProvider;
	@Inject
	UpStreamServerUrlProvider _upStreamServerUrlProvider;
	@Inject
	LoginTool _loginTool;
    @Inject
    Injector _injector;
    @Inject
    ClientScanningDao _dao;
	@Inject
	UserContext _userContext;

	String login()
	{
		// Credentials come from the merged properties, so a system property or build.properties
		// entry can supply them.
		String username = getProperty("eaxUser");
		String password = getProperty("eaxPassword");
		return _loginTool.login(username, password);
	}

	/**
	 * Recurses to the top before loading, so ancestors load first and a file nearer dir overwrites
	 * their keys; with a=1 in a parent and a=2 in dir, a is 2.
	 */
	void loadProperties(Directory dir)
	{
		Directory parentDirectory = dir.getParent();

		if (parentDirectory != null)
		{
			loadProperties(parentDirectory);
		}
		File propertiesFile = new File(dir, "build.properties");
		if (propertiesFile.exists())
		{
			try (InputStream in = propertiesFile.createInputStream())
			{
				logger.debug("loading properties {}", propertiesFile.getCanonicalPath());
				_buildProperties.load(in);
			}
			catch (Exception e)
			{
				// A file that fails to load is logged and skipped; keys already loaded stay.
				LoggerHelper.getLogger().warn(e);
			}
		}
	}

	String getProperty(String key)
	{
		// First call seeds the system properties, then loads build.properties files starting from
		// the working directory, so files override system properties.
		if (_buildProperties == null)
		{
			_buildProperties = new Properties();
			_buildProperties.putAll(System.getProperties());
			loadProperties(new Directory("."));
		}
		return _buildProperties.getProperty(key);
	}

	String getProperty(String key, String defaultValue)
	{
		String value = getProperty(key);
		// A missing key, or one whose value is null, falls back to the default.
		return value != null ? value : defaultValue;
	}

	void run() throws Exception
	{
		init();
		// The TIFF path comes from the tiff setting, or from a fixed default path when it is
		// unset.
		TiffImageSource source = new TiffImageSource(new File(getProperty("tiff", "/home/example/images/test.tiff")),false);
		// The batch expects one image and one visit and has an empty comment.
		ScanBatch batch = createScanBatch(new Date(System.currentTimeMillis()), Location.fetchByPk("CHAM", "AAL", "HAIP"), BatchType.fetchByPk("1"), "", 1, 1);
        // The indexer comes from the injector so its own dependencies are injected.
        ImageIndexer indexer = _injector.getInstance(BlankPageIndexer.class);
		// No correspondence info is passed, and the import runs in a new session.
		new ImportProcessorImpl(_injector, batch, source, indexer, null, true, new ImportProcessor.ListenerAdapter()
		{
			@Override
			public void complete(boolean success)
			{
				logger.debug("we are done booyaka -- success = " + success);
				System.exit(1);
			}
		}).process();
	}

	private void init() throws Exception
	{
		// The settings serverUrl and upStreamServerUrl (which falls back to serverUrl) override the fixed hosts, which stay as defaults.
		_serverUrl = getProperty("serverUrl", _serverUrl);
		_cacheServerUrl = getProperty("upStreamServerUrl", getProperty("serverUrl", _cacheServerUrl));
		if (_cacheServerUrl != null)
		{
			_upStreamServerUrlProvider.set(new UrlX(_cacheServerUrl));
		}
		// Only the root of the server URL is kept for the provider.
		_serverUrlProvider.set(new UrlX(_serverUrl).getRootUrl());
		// The login goes to the server URL, so it is set first.
		_sessionIdProvider.set(login());
	}

	/**
	 * Builds the batch with the current user as coder and coding required, takes its id from the
	 * DAO, and inserts it before any image is processed.
	 */
	private ScanBatch createScanBatch(Date dateOfService, Location location, BatchType batchType, String comment, int expectedImageCount, int expectedVisitCount)
	{
		ScanBatch batch = new ScanBatch();
		batch.setLocation(location);
		batch.setBatchType(batchType);
		batch.setCoder(_userContext.getUser());
		batch.setCodingRequired(true);
		batch.setComment(comment);
		batch.setDateOfService(dateOfService);
		batch.setExpectedImageCount(expectedImageCount);
		batch.setExpectedVisitCount(expectedVisitCount);
		batch.setId(_dao.nextControlNumber(ScanBatch.class));
		// The batch starts in the scanning-in-progress stage.
		batch.setStage(Stage.ScanningInProgress.get());
		_dao.insert(batch);
		return batch;
	}
}
