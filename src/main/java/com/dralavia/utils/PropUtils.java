/*
 * Loads /config.properties from the classpath on first use and caches it. If loading fails, the
 * empty Properties stays cached, so every key then gives null and the load is not retried.
 */
package com.dralavia.utils;

import java.io.InputStream;
import java.util.Properties;

/**
 * 读取随应用发布的 config.properties
 */
public class PropUtils {
	private static Properties props;

	public static String getProperty(String key) {
		if (props == null) {
			props = new Properties();
			try {
				InputStream in = PropUtils.class.getResourceAsStream("/config.properties");
				props.load(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return props.getProperty(key);
	}
}
