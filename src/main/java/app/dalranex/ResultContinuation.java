/*
 * Continuation for GameGraphicsBridge.installApk: invokeSuspend stores the resumed value in
 * result, sets the sign bit of state and calls installApk again with this object.
 */
package app.dalranex;

public final class ResultContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public int state;
    public Object result;
    public final GameGraphicsBridge owner;
    public GameGraphicsBridge ownerRef;

    public ResultContinuation(GameGraphicsBridge owner, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        this.state |= 0x80000000;
        return GameGraphicsBridge.installApk(this.owner, this);
    }
}
