/*
 * Hand-written Binder plumbing for the privileged service. On the service side, Stub's onTransact
 * checks the token, reads the arguments, calls the matching method and writes a no-exception
 * header followed by a string array. On the client side, Proxy writes the token and arguments in
 * the same order, sends the transaction and reads the array back. The two sides must agree on
 * DESCRIPTOR, the transaction codes and the order of arguments; a change to only one side breaks
 * every call.
 */
package com.ralvaro.gamegraphics.shizuku;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The user service that Shizuku runs with shell rights, written as AIDL generates it. Each call
 * answers [exit code, text].
 */
public interface IPrivilegedService extends IInterface {
    /**
     * The commands are one process's argument vector, not a shell line; the service runs them with
     * ProcessBuilder.
     */
    String[] execute(String[] commands) throws RemoteException;

    /** The text is the file's content in Base64, or the error. */
    String[] readFile(String path) throws RemoteException;

    /**
     * After decoding, base64Content replaces the file's whole content; the answer has the same
     * [exit code, text] shape as readFile's.
     */
    String[] writeFile(String path, String base64Content) throws RemoteException;

    abstract class Stub extends Binder implements IPrivilegedService {
        static final String DESCRIPTOR = "com.ralvaro.gamegraphics.shizuku.IPrivilegedService";
        /**
         * The codes follow declaration order from FIRST_CALL_TRANSACTION: execute, then readFile,
         * then writeFile. Proxy and onTransact both depend on these numbers.
         */
        static final int TRANSACTION_execute = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_readFile = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_writeFile = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // return it inside the same process, so those calls skip parcelling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPrivilegedService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder from this process yields the Stub itself, which is used directly. Any other
            // binder is wrapped in a Proxy that transacts across processes.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPrivilegedService) {
                return (IPrivilegedService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String[] answer;
            switch (code) {
                case TRANSACTION_execute:
                    // enforceInterface throws a SecurityException when the parcel's token is not
                    // DESCRIPTOR, so no method runs on a foreign parcel.
                    data.enforceInterface(DESCRIPTOR);
                    answer = execute(data.createStringArray());
                    break;
                case TRANSACTION_readFile:
                    data.enforceInterface(DESCRIPTOR);
                    answer = readFile(data.readString());
                    break;
                case TRANSACTION_writeFile:
                    data.enforceInterface(DESCRIPTOR);
                    answer = writeFile(data.readString(), data.readString());
                    break;
                // The interface query answers only the descriptor and returns early, without the
                // no-exception header that the method replies carry.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // The header must come before the array, because Proxy calls readException before
            // createStringArray.
            reply.writeNoException();
            reply.writeStringArray(answer);
            return true;
        }

        private static final class Proxy implements IPrivilegedService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String[] execute(String[] commands) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeStringArray(commands);
                return transact(TRANSACTION_execute, data);
            }

            @Override
            public String[] readFile(String path) throws RemoteException {
                return call(TRANSACTION_readFile, path);
            }

            @Override
            public String[] writeFile(String path, String base64Content) throws RemoteException {
                return call(TRANSACTION_writeFile, path, base64Content);
            }

            /**
             * Each argument is written as one string in order, matching onTransact's readString
             * calls: readFile sends only the path, and writeFile sends the path and then the
             * content.
             */
            private String[] call(int code, String... arguments) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                for (String argument : arguments) {
                    data.writeString(argument);
                }
                return transact(code, data);
            }

            private String[] transact(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 makes the call synchronous, so it blocks until the service has
                    // filled the reply.
                    remote.transact(code, data, reply, 0);
                    // readException rethrows an exception that the service side wrote into the
                    // reply, so a remote failure surfaces here as a throw.
                    reply.readException();
                    return reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
