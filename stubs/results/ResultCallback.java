// Stand-in for the Flutter engine's method call result: exactly one of these answers a call.
package results;

public interface ResultCallback {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
