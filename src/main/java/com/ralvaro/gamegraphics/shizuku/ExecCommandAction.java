/*
 * Sends a list of command strings to the bound privileged service and turns its reply into a
 * CommandResult. It runs as a coroutine body: PrivilegedServiceManager.execute hands an instance
 * to withContext on the IO dispatcher, which calls create and then invokeSuspend. The manager's
 * service field is read only when the body starts. If it is still unset, no call is made and the
 * result has exit code 1.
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

import java.util.List;

public final class ExecCommandAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final PrivilegedServiceManager manager;
    public final List commands;

    public ExecCommandAction(PrivilegedServiceManager manager, List commands, Continuation continuation) {
        super(2, continuation);
        this.manager = manager;
        this.commands = commands;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        ExecCommandAction action = new ExecCommandAction(this.manager, this.commands, completion);
        action.scope = value;
        return action;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        // Builds a fresh copy bound to the given continuation and runs its body at once, with Unit
        // as the resume value.
        return ((ExecCommandAction) this.create(value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if the coroutine was resumed with a failure. The first start passes Unit, so
        // this does nothing then.
        ResultKt.throwOnFailure(result);
        // A local copy keeps this call on one proxy even if a disconnect clears the field
        // meanwhile.
        IPrivilegedService service = this.manager.service;
        if (service == null) {
            return new CommandResult(1, "Shizuku 特权服务尚未连接");
        }
        try {
            // The service replies with [exit code, output]
            String[] output = service.execute((String[]) this.commands.toArray(new String[0]));
            String codeText;
            Integer code;
            int exitCode;
            // For example, ["0", "ok"] gives 0, while a null reply, an empty array or ["abc"]
            // falls back to 1.
            if (output != null && (codeText = ArraysKt.getOrNull(output, 0)) != null
                    && (code = StringsKt.toIntOrNull(codeText)) != null) {
                exitCode = code;
            } else {
                exitCode = 1;
            }
            // A reply without a second element yields empty output rather than null.
            String text = output != null ? ArraysKt.getOrNull(output, 1) : null;
            return new CommandResult(exitCode, text == null ? "" : text);
        } catch (Throwable e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = e.getClass().getSimpleName();
            }
            return new CommandResult(1, msg);
        }
    }
}
