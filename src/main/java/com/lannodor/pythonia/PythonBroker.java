/*
 * Runs one code request at a time in PythonWorkerService, which is bound through a Messenger, and
 * blocks the caller until its JSON result arrives. run maps the mode to a worker kind, applies a
 * rate limit, binds, and sends the request once connected. A latch is released by the result, a
 * send failure, a disconnect or a watchdog. The finally block then unbinds and kills the worker
 * process. Every failure returns the same field layout with system_error set.
 */
package com.lannodor.pythonia;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class PythonBroker {
  private final Context context;
  /**
   * workerPid is volatile because it is written by the main-thread handler and read by killWorker
   * on the thread that calls run.
   */
  private volatile int workerPid;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ArrayDeque<Long> starts = new ArrayDeque<>();

  PythonBroker(Context context) {
    this.context = context.getApplicationContext();
  }

  synchronized JSONObject run(String mode, JSONObject payload) throws Exception {
    // mentor maps to mentor, run to pedagogy and files to pedagogy-files; any other mode is
    // refused before a worker starts.
    String kind = "mentor".equals(mode) ? "mentor" : "run".equals(mode)
        ? "pedagogy" : "files".equals(mode) ? "pedagogy-files" : null;
    if (kind == null) return failure("untrusted_code_blocked");
    // At most 30 worker starts per rolling minute.
    long now = SystemClock.elapsedRealtime();
    while (!starts.isEmpty() && now - starts.peekFirst() >= 60000) starts.removeFirst();
    if (starts.size() >= 30) return failure("rate_limit");
    starts.addLast(now);

    // Callbacks arrive on the main looper while run waits on this latch, so run must not be called
    // on the main thread.
    CountDownLatch latch = new CountDownLatch(1);
    // The single-element array lets the callbacks store the result.
    JSONObject[] result = new JSONObject[1];
    workerPid = 0;
    Runnable terminate = () -> { result[0] = failure("runner_unavailable"); killWorker(); latch.countDown(); };
    Messenger reply = new Messenger(new Handler(Looper.getMainLooper(), message -> {
      // A worker's messages after its run has ended (latch released) are ignored.
      if (latch.getCount() == 0) return true;
      if (message.what == 1) {
        // Worker is ready: restart the watchdog with the execution deadline.
        workerPid = message.arg1;
        main.removeCallbacks(terminate);
        // From the ready signal, the worker has 4.5 s to produce a result.
        main.postDelayed(terminate, 4500L);
      } else if (message.what == 2) {
        // The result arrives as a JSON string under "result"; a missing key parses as {}, and bad
        // JSON becomes runner_unavailable.
        try { result[0] = new JSONObject(message.getData().getString("result", "{}")); }
        catch (Exception ignored) { result[0] = failure("runner_unavailable"); }
        main.removeCallbacks(terminate);
        latch.countDown();
      }
      return true;
    }));
    ServiceConnection connection = new ServiceConnection() {
      @Override public void onServiceConnected(ComponentName name, IBinder service) {
        try {
          Message out = Message.obtain(null, 1);
          out.replyTo = reply;
          Bundle data = new Bundle();
          JSONObject request = new JSONObject().put("kind", kind).put("payload", payload);
          data.putString("request", request.toString());
          out.setData(data);
          new Messenger(service).send(out);
        } catch (Exception ignored) {
          result[0] = failure("runner_unavailable");
          latch.countDown();
        }
      }

      @Override public void onServiceDisconnected(ComponentName name) {
        // A disconnect after a result has been stored does not overwrite that result.
        if (result[0] == null) {
          result[0] = failure("runner_unavailable");
          latch.countDown();
        }
      }
    };
    boolean bound = false;
    try {
      bound = context.bindService(new Intent(context, PythonWorkerService.class), connection,
          Context.BIND_AUTO_CREATE);
      if (!bound) return failure("runner_unavailable");
      // The worker has 12 s to report ready. Ready at just under 12 s plus the 4.5 s run deadline
      // gives the 16.5 s outer wait below.
      main.postDelayed(terminate, 12000L);
      if (!latch.await(16500L, TimeUnit.MILLISECONDS)) {
        return failure("runner_unavailable");
      }
      return result[0] == null ? failure("runner_unavailable") : result[0];
    } finally {
      // Releasing the latch here makes the reply handler ignore any later messages from this
      // worker.
      latch.countDown();
      main.removeCallbacks(terminate);
      if (bound) context.unbindService(connection);
      killWorker();
    }
  }

  /**
   * A pid of 0, or the app's own pid, is never killed.
   */
  void killWorker() {
    int pid = workerPid;
    workerPid = 0;
    if (pid > 0 && pid != android.os.Process.myPid()) android.os.Process.killProcess(pid);
  }

  private static JSONObject failure(String code) {
    try {
      return new JSONObject().put("success", false).put("stdout", "").put("stderr", "")
          .put("exit_code", JSONObject.NULL).put("duration", 0)
          .put("timeout", false).put("output_limited", false).put("system_error", code);
    } catch (Exception ignored) {
      return new JSONObject();
    }
  }
}
