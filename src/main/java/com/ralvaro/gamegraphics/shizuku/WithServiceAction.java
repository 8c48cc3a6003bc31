/*
 * Kotlin suspend lambda, written out as a class, that runs one operation against the privileged
 * service. Each call to invoke builds a fresh instance through create, bound to the caller's
 * completion, and runs invokeSuspend on it at once. The service is read from the manager when the
 * body runs, not when the action is built.
 */
package com.ralvaro.gamegraphics.shizuku;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Coroutine body of withService: hands the connected service to the operation and returns what it
 * returns. Without a connected service it throws.
 */
public final class WithServiceAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final PrivilegedServiceManager manager;
    public final Function1 operation;

    public WithServiceAction(PrivilegedServiceManager manager, Function1 operation, Continuation continuation) {
        // Arity 2 matches Function2's two arguments, the scope value and the continuation.
        super(2, continuation);
        this.manager = manager;
        this.operation = operation;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        WithServiceAction action = new WithServiceAction(this.manager, this.operation, completion);
        action.scope = value;
        return action;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        return ((WithServiceAction) this.create(value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resumption result is rethrown here, before the service is looked at.
        ResultKt.throwOnFailure(result);
        IPrivilegedService service = this.manager.service;
        if (service == null) {
            throw new IllegalStateException("Shizuku 特权服务尚未连接");
        }
        // The body has no suspension point, so the operation's return value is the coroutine's
        // result.
        return this.operation.invoke(service);
    }
}
