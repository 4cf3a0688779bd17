// Stand-in for the css styling library: only the members the project calls.
package css;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.model3.newfile.File;

import org.apache.log4j.Logger;

/**
 * Reads stylesheets written as rules {@code selector, selector { property: value; ... }};
 * {@code //} starts a comment that runs to the end of the line. A stylesheet that cannot be read
 * is logged and gives an empty stylesheet.
 */
public class StylesheetLoader {

	private static final Logger logger = Logger.getLogger(StylesheetLoader.class);

	private static final Pattern RULE = Pattern.compile("([^{}]+)\\{([^{}]*)\\}");

	public Stylesheet load(File file) {
		try (InputStream in = file.createInputStream()) {
			return parse(in);
		}
		catch (IOException e) {
			logger.warn("cannot read stylesheet " + file, e);
			return new Stylesheet();
		}
	}

	public Stylesheet load(URL url) {
		if (url == null) {
			logger.warn("no stylesheet resource; the screens keep their default look");
			return new Stylesheet();
		}
		try (InputStream in = url.openStream()) {
			return parse(in);
		}
		catch (IOException e) {
			logger.warn("cannot read stylesheet " + url, e);
			return new Stylesheet();
		}
	}

	Stylesheet parse(InputStream in) throws IOException {
		String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("//[^\n]*", "");
		Stylesheet stylesheet = new Stylesheet();
		Matcher matcher = RULE.matcher(text);
		while (matcher.find()) {
			Map<String, String> properties = new LinkedHashMap<String, String>();
			for (String declaration : matcher.group(2).split(";")) {
				int colon = declaration.indexOf(':');
				if (colon > 0) {
					properties.put(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
				}
			}
			for (String selector : matcher.group(1).split(",")) {
				stylesheet.addRule(selector.trim(), properties);
			}
		}
		return stylesheet;
	}
}
