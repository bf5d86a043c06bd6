/*
 * Posted to mainHandler when the mic gate ends: clears resultPending and restarts recognition only
 * if the gate asked to wake, the gate was still pending, and listening continues.
 */
package H;

import com.norsafen.wya_voice.ListenService;

import kotlin.jvm.internal.Ref;

public final class ResultDispatchTask implements Runnable {

    public final ListenService service;

    public final Ref.BooleanRef result;

    public ResultDispatchTask(ListenService service, Ref.BooleanRef result) {
        this.service = service;
        this.result = result;
    }

    @Override
    public void run() {
        boolean triggered = service.resultPending;
        service.resultPending = false; // gate fired (speech or mic error) -> end idle
        if (result.element && triggered && service.listening) {
            service.startRecognition();
        }
    }
}
