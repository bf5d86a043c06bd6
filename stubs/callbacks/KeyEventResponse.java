// Stand-in for the Flutter engine's key event responder: told whether the framework handled a key.
package callbacks;

public interface KeyEventResponse {
    void onHandled(boolean handled);
}
