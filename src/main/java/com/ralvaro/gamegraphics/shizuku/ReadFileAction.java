/*
 * Reads one file through the privileged service and resolves to a FileReadResult that holds either
 * error text or the decoded bytes, together with an exit code. It follows the same coroutine
 * pattern as ExecCommandAction, started from PrivilegedServiceManager.readFile on the IO
 * dispatcher. The service returns the content as Base64 text. A zero exit code leads to decoding,
 * while any other code keeps the text as the error message. Each return here passes error text,
 * then bytes, then exit code.
 */
package com.ralvaro.gamegraphics.shizuku;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import model.FileReadResult;

import android.util.Base64;

public final class ReadFileAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final PrivilegedServiceManager manager;
    public final String path;

    public ReadFileAction(PrivilegedServiceManager manager, String path, Continuation continuation) {
        super(2, continuation);
        this.manager = manager;
        this.path = path;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        ReadFileAction action = new ReadFileAction(this.manager, this.path, completion);
        action.scope = value;
        return action;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        return ((ReadFileAction) this.create(value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows a failed resume value; the normal start passes Unit.
        ResultKt.throwOnFailure(result);
        // Read once, so a later disconnect does not affect this call.
        IPrivilegedService service = this.manager.service;
        if (service == null) {
            // With no connection, the result carries error text, no bytes and exit code 1.
            return new FileReadResult("Shizuku 特权服务尚未连接", null, 1);
        }
        try {
            // The service replies with [exit code, Base64 content or error text]
            String[] output = service.readFile(this.path);
            String codeText;
            Integer code;
            int exitCode;
            // The same parsing rule as for commands: a missing, null or non-numeric first element
            // gives exit code 1.
            if (output != null && (codeText = ArraysKt.getOrNull(output, 0)) != null
                    && (code = StringsKt.toIntOrNull(codeText)) != null) {
                exitCode = code;
            } else {
                exitCode = 1;
            }
            String text = output != null ? ArraysKt.getOrNull(output, 1) : null;
            if (text == null) {
                text = "";
            }
            // For example, ["2", "No such file"] returns that text with null bytes and code 2.
            if (exitCode != 0) {
                return new FileReadResult(text, null, exitCode);
            }
            // ["0", ""] decodes to an empty byte array. Malformed Base64 makes decode throw, which
            // the catch below turns into code 1.
            return new FileReadResult(null, Base64.decode(text, Base64.DEFAULT), 0);
        } catch (Throwable e) {
            // Falls back to the exception's simple class name when there is no message, so the
            // error text is never null.
            String msg = e.getMessage();
            if (msg == null) {
                msg = e.getClass().getSimpleName();
            }
            return new FileReadResult(msg, null, 1);
        }
    }
}
