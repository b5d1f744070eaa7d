/*
 * A thread that, when run, makes sure a subdirectory named by dirName exists under the
 * application's files directory. The static block builds the name once at class load by XORing
 * each character with a position-based key, so every instance targets the same directory.
 */
package cn.jiguang.core.connection;

import android.content.Context;

import java.io.File;

final class FilesDirCreator extends Thread {
	/* 加密字符串 */
	private static final String dirName;

	static {
		char[] chars = "".toCharArray();
		int length = chars.length;
		int pos = 0;
		// 逐字符异或解密
		if (length <= 1 || length > pos) {
			decode:
			while (true) {
				int index = pos;
				while (true) {
					char c = chars[index];
					int key;
					// Keys repeat with period 5: the characters at positions 0 and 5 are XORed
					// with 35, positions 1 and 6 with 63, and so on.
					switch (pos % 5) {
						case 0:
							key = 35;
							break;
						case 1:
							key = 63;
							break;
						case 2:
							key = 121;
							break;
						case 3:
							key = 93;
							break;
						default:
							key = 56;
							break;
					}
					chars[index] = (char) (c ^ key);
					pos++;
					if (length != 0) {
						if (length > pos) {
							break;
						}
						break decode;
					}
					index = length;
				}
			}
		}
		dirName = new String(chars).intern();
	}
	
	final Context context;

	FilesDirCreator(Context context) {
		this.context = context;
	}

	@Override
	public final void run() {
		File root = context.getFilesDir();

		// When getFilesDir returns null nothing is created, and an existing directory is left
		// alone.
		if (root != null) {
			File dir = new File(root, dirName);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
	}
}
