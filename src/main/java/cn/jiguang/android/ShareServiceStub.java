/*
 * Receives binder transactions for IShareService on the service side, checks each request's
 * interface token, reads its arguments in a fixed order and calls the abstract methods an
 * implementation supplies, then writes a no-exception marker and the result into the reply.
 * asInterface is the client-side entry: it hands back the local object when the binder belongs to
 * this process and otherwise wraps the binder in a ShareServiceProxy, whose writes mirror the
 * reads here. DESCRIPTOR, built once in the static block, ties both sides together: it is attached
 * in the constructor, checked by enforceInterface and returned for interface queries.
 */
package cn.jiguang.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Local binder side of {@link IShareService}: unpacks incoming transactions
 * and dispatches them to the implementation.
 */
public abstract class ShareServiceStub extends Binder implements IShareService {
    /**
     * Construct the stub and attach it to the interface.
     */
    public ShareServiceStub() {
        // Registering this object under DESCRIPTOR is what lets queryLocalInterface in asInterface
        // find it, so callers in the same process skip the parcel round trip.
        attachInterface(this, DESCRIPTOR);
    }


    /**
     * Cast an IBinder object into an IShareService interface,
     * generating a proxy if needed.
     */
    public static IShareService asInterface(IBinder obj) {
        if ((obj == null)) {
            return null;
        }
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        // Only a local object that also implements IShareService is returned as is; any other
        // binder gets a new proxy on every call.
        if (((iin != null) && (iin instanceof IShareService))) {
            return ((IShareService) iin);
        }
        return new ShareServiceProxy(obj);
    }


    public IBinder asBinder() {
        return this;
    }


    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes 1 to 4 must match those ShareServiceProxy passes to transact: 1 query, 2 update, 3
        // enabled flag, 4 binder lookup. Each case reads fields in exactly the order the proxy
        // wrote them, because a parcel is read sequentially. Any other code goes to Binder's
        // default handling.
        switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            case 4: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0;
                _arg0 = data.readString();
                String _arg1;
                _arg1 = data.readString();
                IBinder _result = this.lookupBinder(_arg0, _arg1);
                reply.writeNoException();
                reply.writeStrongBinder(_result);
                return true;
            }

            case 1: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0;
                _arg0 = data.readString();
                ShareValues _arg1;
                // A leading int marks presence: 0 means the caller passed null, and any other
                // value means a ShareValues follows.
                if ((0 != data.readInt())) {
                    _arg1 = ShareValues.CREATOR.createFromParcel(data);
                } else {
                    _arg1 = null;
                }
                int _arg2;
                _arg2 = data.readInt();
                ShareValues _result = this.queryValues(_arg0, _arg1, _arg2);
                reply.writeNoException();
                // A null result is sent as 0 so the proxy returns null instead of reading an
                // object.
                if ((_result == null)) {
                    reply.writeInt(0);
                } else {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                }
                return true;
            }

            case 2: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0;
                _arg0 = data.readString();
                ShareValues _arg1;
                if ((0 != data.readInt())) {
                    _arg1 = ShareValues.CREATOR.createFromParcel(data);
                } else {
                    _arg1 = null;
                }
                boolean _arg2;
                // Booleans travel as ints, and any nonzero value reads as true.
                _arg2 = (0 != data.readInt());
                int _arg3;
                _arg3 = data.readInt();
                boolean _result = this.updateValues(_arg0, _arg1, _arg2, _arg3);
                reply.writeNoException();
                reply.writeInt(((_result) ? (1) : (0)));
                return true;
            }

            case 3: {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = this.isEnabled();
                reply.writeNoException();
                reply.writeInt(((_result) ? (1) : (0)));
                return true;
            }
        }
        return super.onTransact(code, data, reply, flags);
    }

    private static final String DESCRIPTOR;

    static {
        // Each character is XORed with getKey of its position, and the result is interned so equal
        // strings share one instance.
        char[] decodedChars = "".toCharArray();
        for (int i = 0; i < decodedChars.length; i++) {
            decodedChars[i] = (char) (decodedChars[i] ^ getKey(i));
        }
        DESCRIPTOR = new String(decodedChars).intern();
    }

    // XOR key for the character at position i
    private static int getKey(int i) {
        // The key repeats every five positions; for example, index 7 gives 7 % 5 = 2 and key 58.
        switch (i % 5) {
            case 0:
                return 38;
            case 1:
                return 95;
            case 2:
                return 58;
            case 3:
                return 7;
            default:
                return 68;
        }
    }
}
