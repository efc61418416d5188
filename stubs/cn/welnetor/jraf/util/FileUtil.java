/*
 * Stand-in for the maker's framework jraf, which no registry serves: only what this project calls.
 */
package cn.welnetor.jraf.util;

import cn.welnetor.jraf.conf.WelneTorConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtil {

	/** The file-system path of a path under the web root (setting web.root). */
	public static String getPhysicalPath(String path) {
		return new File(WelneTorConfig.getConfiguration().getString("web.root", "."), path).getPath();
	}

	public static void createDirs(String path, boolean parents) {
		new File(path).mkdirs();
	}

	public static void moveFile(File from, File to) throws IOException {
		Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
