/*
 * Implements the JAction callbacks that route work into the push SDK: local Intents and Bundles
 * through handleMessage, connection events through onEvent, server packets through dispatchMessage
 * and their timeouts through dispatchTimeOutMessage. Every callback that takes a Context first
 * checks JPushConfig.isReady and returns early with a warning when it is false. Server packets are
 * wrapped by msgType into AckResponse, NotifyResponse or ReportResponse, then handed by command to
 * ActionSender, TagAliasHelper or ReportCache. Log tags and texts, compared action names, extra
 * keys and the reported SDK version all come from the strings table built once in the static
 * initializer.
 */
package cn.jpush.android.action;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import cn.jiguang.api.JAction;
import cn.jiguang.api.JResponse;
import cn.jpush.android.JPushConfig;
import cn.jpush.android.control.PushDispatcher;
import cn.jpush.android.control.ReportCache;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.service.IntentHandler;
import cn.jpush.android.service.ServiceController;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.util.Logger;
import cn.jpush.protocol.AckResponse;
import cn.jpush.protocol.NotifyResponse;
import cn.jpush.protocol.ReportResponse;

import java.nio.ByteBuffer;

public class ActionDispatcher implements JAction {

	/**
	 * Lookup table read by fixed index across the class; the highest index used is 56, so the
	 * literal array must keep at least 57 entries in the same order.
	 */
	private static final String strings[];

	static {
		// encoded literals, decoded once at class load
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		// Each entry is transformed on its own and keeps its position, so strings[n] always comes
		// from literal n.
		for (int index = 0; index < encoded.length; index++) {
			decoded[index] = decode(encoded[index]);
		}
		// Assigned only after the loop fills every slot, so the final field never holds a partly
		// built table.
		strings = decoded;
	}

	// XOR with a five-value rolling key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int position = 0; position < chars.length; position++) {
			int key;
			// The key depends only on position modulo 5 and repeats every five characters; for
			// example position 7 gives 7 % 5 = 2 and key 21, while position 10 wraps back to key
			// 13.
			switch (position % 5) {
				case 0:
					key = 13;
					break;
				case 1:
					key = 39;
					break;
				case 2:
					key = 21;
					break;
				case 3:
					key = 62;
					break;
				default:
					key = 5;
					break;
			}
			// XOR with the same key is its own inverse; every key is below 64, so only the low six
			// bits of a character can change.
			chars[position] = (char) (chars[position] ^ key);
		}
		// intern() returns the pooled instance, so equal results share one String object.
		return new String(chars).intern();
	}

    @Override
    public void handleMessage(Context context, final long rid, Object object) {
		if (!JPushConfig.isReady(context)) {
			Logger.warn(strings[21], strings[15]);
			return;
		}
        if (null == object) {
            return;
        }

        if (object instanceof Bundle) {
            // Called only for its effect; the returned controller is not kept here.
            ServiceController.getInstance(context);
            
            Bundle bundle = (Bundle) object;
            if (bundle != null) {
                Logger.verbose(strings[5], strings[33] + bundle.toString());
                bundle.getInt(strings[17]);
                Logger.verbose(strings[5], strings[2] + bundle.toString());
            } else {
                Logger.verbose(strings[5], strings[3]);
            }

        } else if(object instanceof Intent){
            IntentHandler.prepare();
            
            Intent intent = (Intent) object;
            if(intent == null) {
                Logger.error(strings[24], strings[39]);
                return;
            }

            String action;
            // Reading the action is guarded so a NullPointerException ends handling with an error
            // log instead of leaving the callback.
            try{
                action = intent.getAction();
                Logger.info(strings[24], strings[40] + action);
            }catch (NullPointerException e){
                Logger.error(strings[24], strings[36]);
                return;
            }

            // These checks come before the equality and prefix tests, so action is non-null in
            // every later branch; an unready SDK or null action ends processing here.
            if (!JPushConfig.isReady(context.getApplicationContext()) || null == action) {
                
            }else if (strings[14].equals(action)){
                PushDispatcher.getInstance().handleIntentAction(context);
            } else if(action.startsWith(strings[8])){
            	try {
                    // Message intents become PushMessage objects only while push is not stopped;
                    // otherwise just a warning is logged.
                    if (!ServiceInterface.isPushStopped(context)){
                        int msgType = intent.getIntExtra(strings[22], 0);
                        Logger.debug(strings[24], strings[31] + msgType);
                        
                        final String msg = intent.getStringExtra(strings[29]);
                        // A missing or empty message text stops handling before type, content and
                        // extra are read.
                        if(!TextUtils.isEmpty(msg)){
                            String type = intent.getStringExtra(strings[23]);
                            String content = intent.getStringExtra(strings[41]);
                            String extra = intent.getStringExtra(strings[10]);
                            
                            PushMessage pushMsg = MessageStore.build(context, msg, content, type, extra);
                            if(pushMsg != null) {
                                // Set before dispatch so the flag is already on the message when
                                // MessageStore.dispatch receives it.
                                pushMsg.fromIntent = true;
                                MessageStore.dispatch(context, pushMsg);
                            }else {
                                Logger.warn(strings[24], strings[4]);
                            }
                        }else{
                            Logger.error(strings[24], strings[12]);       
                        }
                    }else{
                    	Logger.warn(strings[24], strings[6]);
                    }
            	} catch (Exception e) {
					// Any exception from the stop check, build or dispatch is printed and
					// swallowed, so it never propagates out of handleMessage.
					e.printStackTrace();
				}
                
            }else if (action.equals(strings[11])) {

            } else if (action.equalsIgnoreCase(strings[25])){
                NetworkInfo info = intent.getParcelableExtra(strings[32]);
                if (info == null) {
                    Logger.warn(strings[24], strings[27]);
                    return;
                }
                Logger.debug(strings[24], strings[13] + info.toString());
                // MMS and SUPL network types are ignored, so only other types reach the state
                // logging below.
                if (ConnectivityManager.TYPE_MOBILE_MMS == info.getType() || ConnectivityManager.TYPE_MOBILE_SUPL == info.getType()) {
                    Logger.debug(strings[24], strings[19]);
                    return;
                }
                // The boolean extra is tested before the state, so when it is true the CONNECTED
                // and DISCONNECTED branches are skipped; any other state, such as CONNECTING,
                // reaches the last log.
                if (intent.getBooleanExtra(strings[16], false)) {
                	Logger.debug(strings[24], strings[35]);
                } else if (NetworkInfo.State.CONNECTED == info.getState()) {
                	Logger.debug(strings[24], strings[30]);
                } else if (NetworkInfo.State.DISCONNECTED == info.getState()) {
                	Logger.debug(strings[24], strings[20]);
                }else{
                	Logger.debug(strings[24], strings[34] + info.getState() + strings[9]);
                }
            } else if (action.startsWith(strings[18])) {
            	IntentHandler.handle(context, intent);
            } else if(action.startsWith(strings[37])){
            	String msgId = intent.getExtras().getString(strings[28]);
            	Logger.notice(strings[24], strings[38] + msgId);
            	try{
            		// The new intent copies every extra, is limited by category to this app's
            		// package and is sent with a permission made of the package name plus a
            		// suffix, so only receivers holding that permission get it.
            		Intent msgIntent = new Intent(strings[26]);
            		msgIntent.putExtras(intent.getExtras());
                    msgIntent.addCategory(context.getPackageName());
                    context.sendBroadcast(msgIntent, context.getPackageName() + strings[7]);	
            	}catch(Throwable e){
            		// Catching Throwable turns any failure while forwarding into one logged error.
            		Logger.error(strings[24], strings[0] + e.getMessage());
            	}
            	
            }
        }else{
            Logger.info(strings[21], strings[1]);
        }
    }

    @Override
    public void onEvent(Context context,long rid, int flag){
    	if (!JPushConfig.isReady(context)) {
			Logger.warn(strings[21], strings[42]);
			return;
		}
    	
        // Only flags 1 and 19 act; other flags are ignored. For flag 1, onConnected runs before
        // syncState, which receives the application context.
        switch (flag) {
            case 1:
            	PushDispatcher.getInstance().onConnected(context);
            	PushDispatcher.getInstance().syncState(context.getApplicationContext());
            	break;
            case 19:
                ServiceController.getInstance(context).refresh();
                break;
        }
    }

	@Override
    public long dispatchMessage(Context context, long rid, int msgType,
            Object ackData, ByteBuffer msgBuffer) {
    	Logger.debug(strings[21], strings[49]);
    	
    	if (!JPushConfig.isReady(context)) {
			Logger.warn(strings[21], strings[47]);
			return -1;
		}
    	
    	JResponse response = null;
    	// An unsupported msgType returns -1 before any response exists, so response is non-null
    	// after this switch.
    	switch (msgType) {
			case 3:
				response = new AckResponse(ackData, msgBuffer);
				break;
			case 10:
			case 28:
			case 29:		
				response = new NotifyResponse(ackData, msgBuffer);
				break;
			case 27:
				response = new ReportResponse(ackData, msgBuffer);
				break;					
			default:
				Logger.warn(strings[48], strings[50]);
				return -1;
		}
    	
    	 // While the service is stopped only acks are filtered; report and notify responses still
    	 // reach the command switch.
    	 if (ServiceInterface.isServiceStopped(context)) {
    		 Logger.debug(strings[21], strings[53]);

    		 //Ack消息只有ack_code == 20 才做ack回复
    		 if (response != null && response instanceof AckResponse
    				 && ((AckResponse) response).getAckCode() != 20 ) {
    			 return -1;
    		 }
    	 }
    	 
    	 if (response != null) {
    		Logger.info(strings[21], strings[46] + response.toString());
    		// Branches on the command read from the parsed response, not on msgType.
    		switch (response.getCommand()) {
				case 3:
					// Sent with the shared application context from JPushConfig rather than the
					// caller's context, and the sender's result is returned as is.
					return ActionSender.sendAck(JPushConfig.appContext, rid, response);
				case 10:
					Logger.warn(strings[21], strings[51]);
					break;
				case 28:
				case 29:
					// Command 28 maps to 1 and anything else to 2; for command 29, 29 != 28 gives
					// 2.
					return TagAliasHelper.handleResponse(context, ((NotifyResponse)response).getPayload(),
							response.getCommand() != 28 ? 2 : 1, response.getRid());
				case 27:
					int code = response.code;
					// Zero counts as success; any other code goes to onReportFailed together with
					// the response rid.
					if (code != 0) {
						ReportCache.getInstance().onReportFailed(context, response.getRid(), code);
					} else {
						ReportCache.getInstance().onReportSucceeded(context, response.getRid());
					}
					break;
				default:
					Logger.warn(strings[21], strings[52] + response.getCommand());
			} 
    	 }

    	// Commands that only log or update the report cache fall through here and return the
    	// response's own rid.
    	return response.getRid();
    }

	@Override
	public void dispatchTimeOutMessage(Context context, long rid, long mrid, int msgType) {
		Logger.debug(strings[21], strings[44]);
		if (!JPushConfig.isReady(context)) {
			Logger.warn(strings[21], strings[45]);
			return;
		}
		
		// Timeouts are keyed by mrid, not rid: type 27 goes to ReportCache, types 10, 28 and 29 go
		// to ActionHandler, and any other type is only logged.
		switch (msgType) {
			case 27:
				ReportCache.getInstance().onReportTimeout(context, mrid);
				break;
			case 10:
			case 28:
			case 29:
				ActionHandler.getInstance(context).onTimeout(mrid);
				break;
			default:
				Logger.debug(strings[21], strings[43]);
		}
	}

	@Override
	public IBinder getBinderByType(String serviceInterface) {
		return null;
	}

	@Override
	public void onActionRun(Context context, long mrid, Bundle bundle, Object handler) {
		Logger.info(strings[21], strings[56]);
		if (!JPushConfig.isReady(context)) {
			Logger.warn(strings[21], strings[55]);
			return;
		}
		
		// handler is cast to android.os.Handler, so callers must pass a Handler or null; any other
		// type throws ClassCastException.
		ServiceController.getInstance(context).handleAction(bundle, (Handler) handler);  
	}

	@Override
	public String getSdkVersion() {
		return strings[54];
	}

	@Override
	public boolean isSupportedCMD(int type) {
		// Lists the same five types that dispatchMessage parses; the two must change together when
		// a type is added.
		return (type == 3 || type == 10
    				|| type == 27
    				|| type == 28
    				|| type == 29);
	}
}
