/*
 * Collects the reply to a MainActivity channel call: call() hands a fresh Reply to the activity's
 * messenger, and the callbacks keep the success value, the error code (message and details are
 * dropped) or a notImplemented flag.
 */
package com.norsafen.wya_voice;

import results.ResultCallback;

/** Test helper: records the answer a channel call gets, as the Dart side would receive it. */
final class Reply implements ResultCallback {
    Object value;
    String errorCode;
    boolean notImplemented;
    /**
     * Every callback increments answers, so a count above one shows that a call was answered more
     * than once.
     */
    int answers;

    /** Calls method on a launched MainActivity's channel the way the Dart side does. */
    static Reply call(MainActivity activity, String channel, String method, Object arguments) {
        Reply reply = new Reply();
        activity.getMessenger().invokeMethod(channel, method, arguments, reply);
        return reply;
    }

    @Override public void success(Object result) { value = result; answers++; }

    @Override public void error(String code, String message, Object details) { errorCode = code; answers++; }

    @Override public void notImplemented() { notImplemented = true; answers++; }
}
