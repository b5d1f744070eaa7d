package cn.jiguang.android;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy that forwards {@link IShareService} calls to a remote binder.
 */
final class ShareServiceProxy implements IShareService {
    private IBinder remote;

    ShareServiceProxy(IBinder remote) {
        this.remote = remote;
    }


    public IBinder asBinder() {
        return remote;
    }

    /**
     * Get the binder instance returned by the remote side for the given strings.
     *
     * @param interfaceName The interface name
     * @param debug         second string argument passed to the remote side
     * @return An <code>IBinder</code> instance
     * @throws RemoteException
     */
    public final IBinder lookupBinder(String interfaceName, String debug) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        IBinder _result;
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            _data.writeString(interfaceName);
            _data.writeString(debug);
            remote.transact(4, _data, _reply, 0);
            _reply.readException();
            _result = _reply.readStrongBinder();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }

    /**
     * @param key The key of the request.
     * @return The values sent back by the remote side, or <code>null</code>.
     */
    public final ShareValues queryValues(String key, ShareValues where_and_replacements, int limit) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        ShareValues _result;
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            _data.writeString(key);
            if (where_and_replacements == null) {
                _data.writeInt(0);
            } else {
                _data.writeInt(1);
                where_and_replacements.writeToParcel(_data, 0);
            }
            _data.writeInt(limit);
            remote.transact(1, _data, _reply, 0);
            _reply.readException();
            if ((0 != _reply.readInt())) {
                _result = ShareValues.CREATOR.createFromParcel(_reply);
            } else {
                _result = null;
            }
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }

    /**
     * @return the flag reported by the remote side
     * @throws RemoteException
     */
    public final boolean isEnabled() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            remote.transact(3, _data, _reply, 0);
            _reply.readException();
            _result = (0 != _reply.readInt());
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }

    /**
     * @param key    The key to update
     * @param nvs    name/value pairs specified
     * @param upsert flag passed to the remote side
     * @param limit  number passed to the remote side
     * @return the result reported by the remote side
     * @throws RemoteException
     */
    public final boolean updateValues(String key, ShareValues nvs, boolean upsert, int limit) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
            _data.writeInterfaceToken(ShareServiceProxy.DESCRIPTOR);
            _data.writeString(key);
            if (nvs == null) {
                _data.writeInt(0);
            } else {
                _data.writeInt(1);
                nvs.writeToParcel(_data, 0);
            }
            _data.writeInt(((upsert) ? (1) : (0)));
            _data.writeInt(limit);
            remote.transact(2, _data, _reply, 0);
            _reply.readException();
            _result = (0 != _reply.readInt());
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }

    private static final String DESCRIPTOR;

    static {
        char[] decodedChars = "".toCharArray();
        for (int i = 0; i < decodedChars.length; i++) {
            decodedChars[i] = (char) (decodedChars[i] ^ getKey(i));
        }
        DESCRIPTOR = new String(decodedChars).intern();
    }

    // XOR key for the character at position i
    private static int getKey(int i) {
        switch (i % 5) {
            case 0:
                return 98;
            case 1:
                return 20;
            case 2:
                return 84;
            case 3:
                return 25;
            default:
                return 19;
        }
    }
}
