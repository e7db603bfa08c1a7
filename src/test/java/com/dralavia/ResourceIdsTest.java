/*
 * Checks every R.type.name reference in the Java sources under src/main/java. Each is read as a
 * static int from com.dralavia.R$type by reflection. The Robolectric Resources must name that id
 * com.dralavia:type/name, and the source path is the failure message.
 */
package com.dralavia;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 每个类用到的 R 资源都能按 R.java 的 id 找到同名资源 */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void everyUsedIdResolvesToItsName() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		Pattern use = Pattern.compile("\\bR\\.(\\w+)\\.(\\w+)");
		int checked = 0;
		for (Object each : Files.walk(new File("src/main/java").toPath()).toArray()) {
			File file = ((java.nio.file.Path) each).toFile();
			String path = file.getPath();
			if (!path.endsWith(".java") || path.endsWith("R.java")) {
				continue;
			}
			Matcher m = use.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			while (m.find()) {
				// styleable members are attribute arrays and their indexes, not resource ids, so
				// they cannot be resolved to a name.
				if (m.group(1).equals("styleable")) {
					continue;
				}
				// For R.id.bt_start this reads the static field bt_start of com.dralavia.R$id; a
				// name with no such field throws and fails the test.
				int id = Class.forName("com.dralavia.R$" + m.group(1)).getField(m.group(2)).getInt(null);
				assertEquals(path, "com.dralavia:" + m.group(1) + "/" + m.group(2), res.getResourceName(id));
				checked++;
			}
		}
		System.out.println(checked + " resource uses checked");
	}
}
