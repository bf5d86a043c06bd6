// Stand-in for the Flutter engine's reply type: receives the Dart side's answer to a message.
package messaging;

public interface ReplyListener {
    void onMessage(Object message);
}
