/*
 * Stand-in for the maker's framework jraf, which no registry serves: only what this project calls.
 */
package cn.welnetor.jraf.conf;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The deployment's settings, from jraf.properties on the classpath. A Java system property of the
 * same name comes first.
 */
public final class WelneTorConfig {

	private static final WelneTorConfig config = new WelneTorConfig();

	private final Properties props = new Properties();

	private WelneTorConfig() {
		try (InputStream in = WelneTorConfig.class.getResourceAsStream("/jraf.properties")) {
			props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static WelneTorConfig getConfiguration() {
		return config;
	}

	public String getString(String key, String defaultValue) {
		return System.getProperty(key, props.getProperty(key, defaultValue));
	}
}
