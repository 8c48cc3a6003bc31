/*
 * Writes a byte array to a path through the privileged service and resolves to a CommandResult. It
 * follows the same coroutine pattern as the other actions, started from
 * PrivilegedServiceManager.writeFile on the IO dispatcher. The bytes are turned into Base64 text
 * before the remote call. The reply is parsed like a command reply: the first element is the exit
 * code and the second is the output. With no service connected, the result is exit code 1 without
 * a call.
 */
package com.ralvaro.gamegraphics.shizuku;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import model.CommandResult;

import android.util.Base64;

public final class WriteFileAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final PrivilegedServiceManager manager;
    public final String path;
    public final byte[] data;

    public WriteFileAction(PrivilegedServiceManager manager, String path, byte[] data, Continuation continuation) {
        super(2, continuation);
        this.manager = manager;
        this.path = path;
        this.data = data;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        WriteFileAction action = new WriteFileAction(this.manager, this.path, this.data, completion);
        action.scope = value;
        return action;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        return ((WriteFileAction) this.create(value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows a failed resume value; the normal start passes Unit.
        ResultKt.throwOnFailure(result);
        // Read once, so a disconnect during the call does not swap the proxy.
        IPrivilegedService service = this.manager.service;
        if (service == null) {
            return new CommandResult(1, "Shizuku 特权服务尚未连接");
        }
        try {
            // Content is sent as Base64 without line wraps; the service replies with [exit code, output]
            String[] output = service.writeFile(this.path, Base64.encodeToString(this.data, Base64.NO_WRAP));
            String codeText;
            Integer code;
            int exitCode;
            // ["0", ""] gives 0; a null reply, an empty array or a non-numeric first element gives
            // 1.
            if (output != null && (codeText = ArraysKt.getOrNull(output, 0)) != null
                    && (code = StringsKt.toIntOrNull(codeText)) != null) {
                exitCode = code;
            } else {
                exitCode = 1;
            }
            String text = output != null ? ArraysKt.getOrNull(output, 1) : null;
            // A missing second element becomes empty output.
            return new CommandResult(exitCode, text == null ? "" : text);
        } catch (Throwable e) {
            // Any exception, including one from encoding or the remote call, ends as code 1 with
            // its message or its simple class name.
            String msg = e.getMessage();
            if (msg == null) {
                msg = e.getClass().getSimpleName();
            }
            return new CommandResult(1, msg);
        }
    }
}
