/*
 * Handles messages on the Looper passed in, and routes each one by its what code to the
 * ReportSender, the MessageSender singleton or the core and report helpers. Before any of that, a
 * Bundle entry under strings[10] is compared with CoreConfig.targetKey. A message whose key is
 * empty or matches is handled here, and any other key hands the whole Bundle to
 * ReportManager.dispatch. The codes 1006, 1007, 1010 and 1011 work as a pair of delayed timers on
 * this same handler. Every exception is caught and printed, so one bad message cannot stop the
 * Looper thread.
 */
package cn.jiguang.core.connection;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jiguang.apps.CoreUtils;
import cn.jiguang.apps.StringUtils2;
import cn.jiguang.core.CoreConfig;
import cn.jiguang.report.cache.ConnectManager;
import cn.jiguang.report.cache.ReportManager;
import cn.jiguang.report.cache.SdkReportManager;
import cn.jiguang.log.Logger;

final class SenderHandler extends Handler {
	/**
	 * Fifteen strings used as log tags, log messages and Bundle keys, and their indexes are fixed
	 * by the order the static block fills them.
	 */
	private static final String[] strings;

	static {
		String[] decryptStrings = new String[15];
		int slot = 0;
		String encrypted = "";
		// step drives the fill order: the first pass (step -1) takes the default branch and fills
		// slot 0, step 0 fills slot 1, and so on, until step 13 fills slot 14 and leaves the loop.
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
						// Same per-position XOR as elsewhere, with period 5: positions 0 and 5 use
						// 106, positions 1 and 6 use 72, and so on.
						switch (pos % 5) {
							case 0:
								key = 106;
								break;
							case 1:
								key = 72;
								break;
							case 2:
								key = 115;
								break;
							case 3:
								key = 36;
								break;
							default:
								key = 3;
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
					slot = 11;
					encrypted = "";
					step = 10;
					continue;
				case 10:
					decryptStrings[slot] = decrypted;
					slot = 12;
					encrypted = "";
					step = 11;
					continue;
				case 11:
					decryptStrings[slot] = decrypted;
					slot = 13;
					encrypted = "";
					step = 12;
					continue;
				case 12:
					decryptStrings[slot] = decrypted;
					slot = 14;
					encrypted = "";
					step = 13;
					continue;
				case 13:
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
	}
	
	final ReportSender sender;

	public SenderHandler(ReportSender sender, Looper looper) {
		super(looper);
		this.sender = sender;
	}

	@Override
	public final void handleMessage(Message message) {
		super.handleMessage(message);

		Logger.verbose(strings[5], new StringBuilder(strings[1]).append(message.toString()).toString());

		try {
			// Starting from an empty key means that a message with no Bundle is handled locally
			// instead of being dispatched.
			String targetKey = "";
			Bundle data = message.getData();
			if (data != null) {
				targetKey = data.getString(strings[10]);
			}

			if (StringUtils2.isEmpty(targetKey) || targetKey.equals(CoreConfig.targetKey)) {
				switch (message.what) {
					// The four sender callbacks 7301, 7303, 7304 and 7306 all take a long id
					// stored in the Bundle under strings[6]. Only the error case also passes arg2.
					case 7301:
						sender.handleTimeout(message.getData().getLong(strings[6]));
						break;

					case 7303:
						sender.handleAckTimeout(message.getData().getLong(strings[6]));
						break;

					case 7304:
						sender.handleRetry(message.getData().getLong(strings[6]));
						break;

					case 7306:
						sender.handleError(message.getData().getLong(strings[6]), message.arg2);
						break;

					case 7307: {
						PushConnection.closing.set(false);
						break;
					}

					// Cancelling the pending 1011 and 1010 first means a burst of 1006 messages
					// within 3000 ms leads to a single requestConnect. It also cancels a worker
					// destroy that a recent 1007 scheduled. Example: a 1007 at t=0 followed by a
					// 1006 at t=100 ms means the worker is never destroyed, and requestConnect
					// runs at t=3100 ms.
					case 1006: {
						removeMessages(1011);
						removeMessages(1010);

						sendEmptyMessageDelayed(1011, 3000);

						break;
					}

					// Schedules the worker destroy after 200 ms, which leaves a window in which a
					// 1006 can cancel it.
					case 1007: {
						sendEmptyMessageDelayed(1010, 200);
						break;
					}

					case 1010: {
						// With no worker there is nothing to destroy, so the message is dropped.
						if (sender.worker == null) {
							return;
						}

						sender.worker.destroy();
						break;
					}

					case 1022: {
						sender.scheduleReconnect();
						break;
					}

					case 1031: {
						CoreUtils.onServiceEnabled(sender.context.getApplicationContext());
						break;
					}


					case 1002: {
						cn.jiguang.api.service.ServiceBinder.bind(sender.context);
						break;
					}

					case 1003: {
						sender.startWorker();
						break;
					}

					case 1004: {
						sender.setActive(true);
						break;
					}

					case 1005: {
						sender.setActive(false);
						break;
					}

					case 1011: {
						sender.requestConnect();
						break;
					}

					case 1001: {
						Logger.debug(strings[5], strings[2]);
						CoreUtils.onServiceEnabled(sender.context.getApplicationContext());
						// Besides enabling the service, this case resets the stored user type to
						// DEFAULT.
						ConnectManager.setUserType(sender.context, UserType.DEFAULT);
						break;
					}

					case 7401: {
						// The priority, serialized bytes and destination package all come from the
						// Bundle under fixed keys. Without a Bundle nothing is sent and only an
						// error is logged.
						Bundle bundle = message.getData();
						if (bundle != null) {
							final int pri = bundle.getInt(strings[0]);
							final byte[] serializedProtocol = bundle.getByteArray(strings[4]);
							final String dstPkg = bundle.getString(strings[9]);
							MessageSender.getInstance().sendBytes(serializedProtocol, dstPkg, pri);
						} else {
							Logger.error(strings[5], strings[3]);
						}
						break;
					}

					case 7402: {
						final String dstPkg;
						Bundle bundle = message.getData();
						if (bundle != null) {
							dstPkg = bundle.getString(strings[9]);
							// message.obj is passed through unchecked, together with the id and
							// destination package from the Bundle.
							MessageSender.getInstance().reportAck(message.getData().getLong(strings[6]), dstPkg, message.obj);
						} else {
							Logger.error(strings[5], strings[11]);
						}
						break;
					}

					case 7403: {
						// Both 7403 and 7404 need obj to be a ReportMessage. A null obj or any
						// other type is logged as a warning and dropped.
						if (message.obj == null) {
							Logger.warn(strings[5], strings[14]);
						} else if (!(message.obj instanceof ReportMessage)) {
							Logger.warn(strings[5], strings[7]);
						} else {
							MessageSender.getInstance().sendMessage((ReportMessage) message.obj);
						}
						break;
					}

					case 7404: {
						if (message.obj == null) {
							Logger.warn(strings[5], strings[12]);
						} else if (!(message.obj instanceof ReportMessage)) {
							Logger.warn(strings[5], strings[13]);
						} else {
							MessageSender.getInstance().reportMessage((ReportMessage) message.obj);
						}
						break;
					}

					case 1032: {
						SdkReportManager.getInstance().reportSdkStatus(sender.context);
						break;
					}

					default:
						// Unknown codes are only logged, with the what value appended.
						Logger.warn(strings[5], new StringBuilder(strings[8]).append(message.what).toString());
				}

			} else {
				// For a foreign key, the whole Bundle is forwarded unchanged, and the what code is
				// not looked at.
				ReportManager.getInstance().dispatch(sender.context, targetKey, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
