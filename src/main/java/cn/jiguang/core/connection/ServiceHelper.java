/*
 * Static helpers for the push service. One starts a FilesDirCreator thread, one switches the
 * PushReceiver and AlarmReceiver components on or off, one finds the current process name, and one
 * runs a flag-file check. The check writes the shared volatile state, and isReady and hasFlag read
 * it. state starts at -1 (set at the end of the static block), so both readers return false until
 * checkFlagFile has run. checkFlagFileAsync runs the check on the TaskExecutor, so callers must
 * poll isReady or hasFlag afterwards.
 */
package cn.jiguang.core.connection;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import cn.jiguang.apps.CoreUtils;
import cn.jiguang.core.CoreConfig;
import cn.jiguang.task.TaskExecutor;
import cn.jiguang.log.Logger;
import cn.jpush.android.service.AlarmReceiver;
import cn.jpush.android.service.PushReceiver;

import java.io.File;

public final class ServiceHelper {
	/* 检测状态：-1 未检测，0 或 1 为检测结果 */
	public static volatile int state;

	/**
	 * Creating the directory on a new thread keeps disk work off the caller's thread. Any
	 * Throwable from building or starting the thread is logged as severe and goes no further.
	 */
	public static final void createFilesDir(final Context context) {
		try {
			FilesDirCreator filesDirCreator = new FilesDirCreator(context);
			filesDirCreator.start();
		} catch (Throwable e) {
			Logger.severe(strings[1], new StringBuilder(strings[10]).append(e).toString());
		}
	}

	/**
	 * DONT_KILL_APP keeps the app process running while component states change. Disabling also
	 * clears the stored service state. Any Throwable is logged as a warning and swallowed, so a
	 * failure partway can leave one receiver changed and the other not.
	 */
	public static final void setComponentsEnabled(Context context, boolean enable) {
		try {
			PackageManager pm = context.getPackageManager();
			ComponentName pushReceiver = new ComponentName(context.getApplicationContext(), PushReceiver.class);
			ComponentName alarmReceiver = new ComponentName(context.getApplicationContext(), AlarmReceiver.class);

			if (enable) {
				Logger.info(strings[1], strings[4]);

				pm.setComponentEnabledSetting(pushReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				pm.setComponentEnabledSetting(alarmReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

				CoreUtils.onServiceEnabled(context.getApplicationContext());
			} else {
				Logger.info(strings[1], strings[3]);

				pm.setComponentEnabledSetting(pushReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				pm.setComponentEnabledSetting(alarmReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

				CoreUtils.onServiceDisabled(context.getApplicationContext());

				CoreUtils.clearServiceState(context);
			}
		} catch (Throwable e) {
			Logger.warn(strings[1], new StringBuilder(strings[5]).append(e.getMessage()).toString());
		}
	}

	public static final boolean isReady() {
		return state == 0;
	}

	/**
	 * 检测当前进程名。
	 */
	public static final String getCurrentProcessName(Context context) {
		try {
			// Matches this process id against the running processes. It returns "" when none
			// matches or when the lookup throws, for example if the process list cannot be read.
			int pid = android.os.Process.myPid();

			ActivityManager actvityManager = (ActivityManager) context.getSystemService(strings[2]);
			for (ActivityManager.RunningAppProcessInfo appProcess : actvityManager.getRunningAppProcesses()) {
				if (appProcess.pid == pid) {
					return appProcess.processName;
				}
			}
		} catch (Throwable e) {
			Logger.debug(strings[1], new StringBuilder(strings[0]).append(e.getMessage()).toString());
		}

		return "";
	}

	public static final void checkFlagFileAsync() {
		TaskExecutor.getInstance().execute(new Runnable() { // 异步。
			public final void run() {
				checkFlagFile(CoreConfig.context);
			}
		});
	}

	/**
	 * Polls up to 10 times, 100 ms apart (about one second), for a file named strings[7] in the
	 * files directory. If the file is found, state becomes 1. Example: misses at cycle 10, 9 and
	 * 8, then the file is found at cycle 7, so state is 1 after about 300 ms.
	 */
	private static void checkFlagFile(Context context) {
		if (CoreUtils.needsFlagCheck(context)) {
			int cycle = 10;

			while (cycle > 0) {
				try {
					File file = new File(context.getFilesDir(), strings[7]);
					Logger.verbose(strings[1], new StringBuilder(strings[6]).append(cycle).toString());

					// A miss decrements cycle. After the tenth miss, cycle is 0, the loop ends,
					// and state is still -1.
					if (!file.exists()) {
						--cycle;
						Thread.sleep(100);
						continue;
					}

					state = 1;
				} catch (java.lang.InterruptedException e) {
					// An interrupted sleep marks the flag but keeps polling without decrementing
					// cycle. Because state is no longer -1, the final result is 1 whether or not
					// the file shows up.
					state = 1;
					continue;
				} catch (Exception e) {
					Logger.debug(strings[1], strings[8]);
					// Any other failure, such as a null files directory, also counts as flagged
					// and ends polling.
					state = 1;
				}
				break;
			}

			// Only an untouched -1 becomes 0, so a 1 set during polling survives. When
			// needsFlagCheck is false, the else branch sets 0 at once without waiting.
			if (state == -1) {
				state = 0;
			}

			Logger.verbose(strings[1], new StringBuilder(strings[9]).append(state).toString());
		} else {
			/* 不用等待 */
			state = 0;
		}
	}


	public static final boolean hasFlag() {
		return state == 1;
	}

	/* 加密字符串 */
	private static final String[] strings;

	static {
		// Eleven strings are filled in slot order 0 to 10 by the same step machine as in
		// SenderHandler, with keys 28, 45, 105, 5 and 117 by position mod 5.
		String[] decryptStrings = new String[11];
		int slot = 0;
		String encrypted = "";
		int step = -1;
		while (true) {
			char[] chars = encrypted.toCharArray();
			int length = chars.length;
			int pos = 0;
			boolean decode = length <= 1;
			// 逐字符异或解密
			while (true) {
				if (decode) {
					int index = pos;
					while (true) {
						char c = chars[index];
						int key;
						switch (pos % 5) {
							case 0:
								key = 28;
								break;
							case 1:
								key = 45;
								break;
							case 2:
								key = 105;
								break;
							case 3:
								key = 5;
								break;
							default:
								key = 117;
								break;
						}
						chars[index] = (char) (c ^ key);
						pos++;
						if (length != 0) {
							decode = false;
							break;
						}
						index = length;
					}
				}
				if (length <= pos) {
					break;
				}
				decode = true;
			}
			String decrypted = new String(chars).intern();
			switch (step) {
				case 0:
					decryptStrings[slot] = decrypted;
					slot = 2;
					encrypted = "";
					step = 1;
					continue;
				case 1:
					decryptStrings[slot] = decrypted;
					slot = 3;
					encrypted = "";
					step = 2;
					continue;
				case 2:
					decryptStrings[slot] = decrypted;
					slot = 4;
					encrypted = "";
					step = 3;
					continue;
				case 3:
					decryptStrings[slot] = decrypted;
					slot = 5;
					encrypted = "";
					step = 4;
					continue;
				case 4:
					decryptStrings[slot] = decrypted;
					slot = 6;
					encrypted = "";
					step = 5;
					continue;
				case 5:
					decryptStrings[slot] = decrypted;
					slot = 7;
					encrypted = "";
					step = 6;
					continue;
				case 6:
					decryptStrings[slot] = decrypted;
					slot = 8;
					encrypted = "";
					step = 7;
					continue;
				case 7:
					decryptStrings[slot] = decrypted;
					slot = 9;
					encrypted = "";
					step = 8;
					continue;
				case 8:
					decryptStrings[slot] = decrypted;
					slot = 10;
					encrypted = "";
					step = 9;
					continue;
				case 9:
					decryptStrings[slot] = decrypted;
					break;
				default:
					decryptStrings[slot] = decrypted;
					slot = 1;
					encrypted = "";
					step = 0;
					continue;
			}
			break;
		}
		strings = decryptStrings;

		// state is set to -1 only after the strings table is ready, and class initialization
		// finishes before any method can read it.
		state = -1;
	}
}
