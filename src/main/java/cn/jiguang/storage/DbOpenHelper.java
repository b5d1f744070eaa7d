/*
 * Lets callers share one writable and one read-only SQLiteDatabase, each opened lazily and
 * reference-counted. A caller brackets its work with acquire(writable), which opens the matching
 * handle and counts one more holder, and release(writable), which drops the count and closes the
 * handle at zero. The read and write sides each have their own lock, handle and counter, so they
 * open and close independently. close() does nothing, so release is the only place handles get
 * closed. The read-only side opens the file the writable side prepared and checks its stored
 * version.
 */
package cn.jiguang.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

public abstract class DbOpenHelper extends SQLiteOpenHelper {
    /**
     * Fragments of the version-mismatch message built in getReadableDatabase, filled once by the
     * static block.
     */
    private static final String[] strings;
    private final Context context;
    private final SQLiteDatabase.CursorFactory cursorFactory;
    private final String name;
    /**
     * Opened read-only from the database file path, and reopened whenever it is found null or
     * closed.
     */
    private volatile SQLiteDatabase readableDb;
    private final Object readLock;
    /**
     * Number of callers currently holding the read-only handle through acquire(false); reset to 0
     * on each fresh open and on a closing release.
     */
    private volatile int readCount;
    private final int version;
    private volatile SQLiteDatabase writableDb;
    private final Object writeLock;
    private volatile int writeCount;

    static {
        // Fills the array slot by slot: state -1 stores into slot 0, state 0 into slot 1, and
        // state 1 into slot 2 and then stops. Each string is first transformed character by
        // character, then interned.
        String[] decoded = new String[3];
        String text = "";
        int state = -1;
        int index = 0;
        outer:
        while (true) {
            char[] chars = text.toCharArray();
            int length = chars.length;
            boolean decode = length <= 1;
            int pos = 0;
            // XOR each character with a key picked by its position
            while (true) {
                if (decode) {
                    char c = chars[pos];
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 65;
                            break;
                        case 1:
                            key = 105;
                            break;
                        case 2:
                            key = 100;
                            break;
                        case 3:
                            key = 38;
                            break;
                        default:
                            key = 89;
                            break;
                    }
                    chars[pos] = (char) (key ^ c);
                    pos++;
                    decode = false;
                }
                if (length <= pos) {
                    break;
                }
                decode = true;
            }
            text = new String(chars).intern();
            switch (state) {
                case 0:
                    decoded[index] = text;
                    index = 2;
                    text = "";
                    state = 1;
                    break;
                case 1:
                    decoded[index] = text;
                    break outer;
                default:
                    decoded[index] = text;
                    index = 1;
                    text = "";
                    state = 0;
                    break;
            }
        }
        strings = decoded;
    }

    /**
     * The version kept in the field and passed to the superclass is always 1, and the cursor
     * factory is always null, whatever arguments are given; getReadableDatabase compares the
     * file's version against this 1.
     */
    public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, null, 1);
        this.readableDb = null;
        this.writableDb = null;
        this.readCount = 0;
        this.writeCount = 0;
        this.writeLock = new Object();
        this.readLock = new Object();
        this.context = context;
        this.name = name;
        this.version = 1;
        this.cursorFactory = null;
    }

    /**
     * Opens the requested handle if needed and counts one more holder, both under that side's
     * lock, so opening and counting cannot interleave with a release on the same side. If opening
     * throws, for example an SQLiteException on a version mismatch, the counter is left untouched
     * and the result is false, meaning no holder was counted.
     */
    public final boolean acquire(boolean writable) {
        int count = 0;
        boolean acquired;
        try {
            if (writable) {
                synchronized (this.writeLock) {
                    getWritableDatabase();
                    count = this.writeCount;
                    this.writeCount = count + 1;
                    acquired = true;
                }
            } else {
                synchronized (this.readLock) {
                    getReadableDatabase();
                    count = this.readCount;
                    this.readCount = count + 1;
                    acquired = true;
                }
            }
        } catch (Exception e) {
            acquired = false;
        }
        return acquired;
    }

    // Closes the database when the last holder releases it or it is no longer open
    public final void release(boolean writable) {
        // Starts true so that a null or already-closed handle skips the decrement and goes
        // straight to the reset below. Example: with writeCount 2, one release leaves 1 and keeps
        // the handle open; a second release reaches 0 and closes it.
        boolean shouldClose = true;
        if (writable) {
            synchronized (this.writeLock) {
                if (this.writableDb != null && this.writableDb.isOpen()) {
                    int count = this.writeCount - 1;
                    this.writeCount = count;
                    if (count <= 0) {
                        shouldClose = true;
                    } else {
                        shouldClose = false;
                    }
                }
                if (shouldClose) {
                    this.writeCount = 0;
                    if (this.writableDb != null) {
                        this.writableDb.close();
                    }
                    this.writableDb = null;
                }
            }
            return;
        }
        synchronized (this.readLock) {
            if (this.readableDb != null && this.readableDb.isOpen()) {
                int count = this.readCount - 1;
                this.readCount = count;
                if (count <= 0) {
                    shouldClose = true;
                } else {
                    shouldClose = false;
                }
            }
            if (shouldClose) {
                this.readCount = 0;
                if (this.readableDb != null) {
                    this.readableDb.close();
                }
                this.readableDb = null;
            }
        }
    }

    /**
     * Does nothing, so a call to close() on this helper leaves the shared handles open; they close
     * only when release drops their counters to zero.
     */
    @Override
    @Deprecated
    public void close() {
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Double-checked: the unlocked test skips the lock when the volatile handle is already
        // open, and the repeated test under readLock stops two threads from both opening a handle.
        if (this.readableDb == null || !this.readableDb.isOpen()) {
            synchronized (this.readLock) {
                if (this.readableDb == null || !this.readableDb.isOpen()) {
                    try {
                        // Runs the writable open first, so SQLiteOpenHelper has created or
                        // upgraded the file before the read-only open. An SQLiteException here is
                        // ignored; a file that is still missing or unusable then fails in
                        // openDatabase instead.
                        getWritableDatabase();
                    } catch (SQLiteException ignored) {
                    }
                    String path = this.context.getDatabasePath(this.name).getPath();
                    this.readableDb = SQLiteDatabase.openDatabase(path, this.cursorFactory, SQLiteDatabase.OPEN_READONLY);
                    // A file whose stored version is not 1 is rejected with an SQLiteException.
                    // Its message joins the fragments, the file's version, the expected version
                    // and the path.
                    if (this.readableDb.getVersion() != this.version) {
                        StringBuilder message = new StringBuilder().append(strings[2]).append(this.readableDb.getVersion()).append(strings[0]).append(this.version).append(strings[1]);
                        throw new SQLiteException(message.append(path).toString());
                    }
                    // A newly opened handle has no holders yet; acquire increments this right
                    // after the call returns.
                    this.readCount = 0;
                    onOpen(this.readableDb);
                }
            }
        }
        return this.readableDb;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Same double-checked pattern as getReadableDatabase, on writeLock. The handle comes from
        // SQLiteOpenHelper, so the subclass's onCreate or onUpgrade can run inside this call.
        if (this.writableDb == null || !this.writableDb.isOpen()) {
            synchronized (this.writeLock) {
                if (this.writableDb == null || !this.writableDb.isOpen()) {
                    // Drops any count left over from a handle that was closed outside release
                    // before the new handle is opened.
                    this.writeCount = 0;
                    this.writableDb = super.getWritableDatabase();
                    // Write-ahead logging needs API 11 or later; with it, readers such as the
                    // read-only handle can read while the writable handle writes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        this.writableDb.enableWriteAheadLogging();
                    }
                }
            }
        }
        return this.writableDb;
    }
}
