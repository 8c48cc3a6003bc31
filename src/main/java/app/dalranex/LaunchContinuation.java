/*
 * Holds suspension state for GameGraphicsBridge.launchGame: the game, the intent and the Flutter
 * result are kept in fields across suspension points. invokeSuspend re-enters launchGame with null
 * arguments and this continuation.
 */
package app.dalranex;

import android.content.Intent;

public final class LaunchContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public int state;
    public Object result;
    public final GameGraphicsBridge owner;
    public gameconfig.SupportedGame pendingGame;
    public Intent pendingIntent;
    public io.flutter.plugin.common.MethodChannel.Result pendingResult;
    public GameGraphicsBridge ownerRef;

    public LaunchContinuation(GameGraphicsBridge owner, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        // Setting the sign bit marks the call as a resumption rather than a fresh call.
        this.state |= 0x80000000;
        return GameGraphicsBridge.launchGame(this.owner, null, null, null, this);
    }
}
