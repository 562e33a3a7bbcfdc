/*
 * Runs one Python request per service instance. The main-thread handler takes the first message
 * that carries a reply Messenger, reads its JSON "request" string and passes it to one background
 * thread. That thread checks the request kind against three built-in kinds or the listed-program
 * policy, and starts the Python runtime if needed. It replies with message 1 holding the process
 * id, then with message 2 holding the runner's JSON result, and finally kills its own process.
 */
package com.lannodor.pythonia;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class PythonWorkerService extends Service {
    /**
     * Single thread, so the one accepted request runs off the main looper and nothing else queued
     * here overlaps it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Read and written only inside the main-looper handler. Once the first message with a replyTo
     * is taken, later messages are ignored; messages without replyTo are dropped and leave it
     * false.
     */
    private boolean accepted;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), message -> {
        if (!accepted && message.replyTo != null) {
            accepted = true;
            Messenger reply = message.replyTo;
            String request = message.getData().getString("request", "");
            executor.execute(() -> {
                try {
                    JSONObject dispatched = new JSONObject(request);
                    // A request whose kind is not built in and has no "payload" object makes
                    // getJSONObject throw, so it lands in the catch and gets the same
                    // runner_unavailable reply as a blocked program.
                    String action = dispatched.optString("kind");
                    // Les actions livrées avec l'application restent exécutables ;
                    // les autres programmes sont bornés par une allow-list stricte.
                    if (!"mentor".equals(action) && !"pedagogy".equals(action)
                            && !"pedagogy-files".equals(action)
                            && !TrustedProgramPolicy.allows(action,
                                dispatched.getJSONObject("payload").optString("code", null))) {
                        throw new SecurityException("untrusted_code_blocked");
                    }
                    // Runs only after the policy check, so a blocked request never starts the
                    // interpreter.
                    if (!Python.isStarted()) Python.start(new AndroidPlatform(this));
                    // Message 1, with arg1 set to the process id, tells the client which process
                    // is running the code before any result exists.
                    Message started = Message.obtain(null, 1);
                    started.arg1 = android.os.Process.myPid();
                    reply.send(started);
                    // The raw request string, not the parsed object, is passed to dispatch, and
                    // its return value is sent back as text.
                    String encoded = Python.getInstance()
                        .getModule("android_runner")
                        .callAttr("dispatch", request)
                        .toString();
                    Message result = Message.obtain(null, 2);
                    Bundle bundle = new Bundle();
                    bundle.putString("result", encoded);
                    result.setData(bundle);
                    reply.send(result);
                } catch (Exception error) {
                    // Any failure above ends in this fixed failure reply, including the
                    // SecurityException, JSON errors or a failed send. If this send also fails,
                    // the client gets no reply.
                    try {
                        Message result = Message.obtain(null, 2);
                        Bundle bundle = new Bundle();
                        bundle.putString("result", "{\"success\":false,\"stdout\":\"\",\"stderr\":\"\",\"exit_code\":null,\"system_error\":\"runner_unavailable\"}");
                        result.setData(bundle);
                        reply.send(result);
                    } catch (Exception ignored) {
                    }
                } finally {
                    // Runs on success and failure alike. It leaves 100 ms between the last send
                    // and killing the whole process, so each process serves one request.
                    new Handler(Looper.getMainLooper()).postDelayed(
                        () -> android.os.Process.killProcess(android.os.Process.myPid()), 100);
                }
            });
        }
        // Returning true marks every message as handled, including ignored ones.
        return true;
    }));
    @Override public IBinder onBind(Intent intent) { return messenger.getBinder(); }
    /**
     * Interrupts the worker if the service is destroyed before the delayed kill.
     */
    @Override public void onDestroy() { executor.shutdownNow(); super.onDestroy(); }
}
