/*
 * Runs real Python programs through PythonBroker in its run, files and mentor modes and checks the
 * JSON each returns. run binds the worker service with Host.bindWorkers and calls broker.run off
 * the main thread; the last test calls broker.run directly with the service made unbindable, so
 * every start fails and can be counted.
 */
package com.lannodor.pythonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.lannodor.pythonia.host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts right behind the licence check: PythonBroker.run as AndroidApi calls it, off the main thread. */
@RunWith(RobolectricTestRunner.class)
public class PythonBrokerTest {
    private final PythonBroker broker = new PythonBroker(RuntimeEnvironment.getApplication());

    private JSONObject run(String mode, String code, String stdin) throws Exception {
        Host.bindWorkers();
        JSONObject payload = new JSONObject().put("unit_id", "sprint-10-demo").put("code", code).put("stdin", stdin);
        return Host.offMain(() -> broker.run(mode, payload));
    }

    @Test
    public void runReadsStdinAndReportsErrors() throws Exception {
        // input() reads stdin a line at a time, so printing b then a gives "deux un"; a run that
        // works leaves system_error null.
        JSONObject echo = run("run", "a = input()\nb = input()\nprint(b, a)", "un\ndeux\n");
        assertTrue(echo.getBoolean("success"));
        assertEquals("deux un\n", echo.getString("stdout"));
        assertTrue(echo.isNull("system_error"));

        // A Python exception is an unsuccessful run with exit code 1 and the traceback in stderr.
        JSONObject failed = run("run", "print(inconnu)", "");
        assertFalse(failed.getBoolean("success"));
        assertEquals(1, failed.getInt("exit_code"));
        assertTrue(failed.getString("stderr"), failed.getString("stderr").contains("NameError"));
    }

    @Test
    public void endlessLoopTimesOut() throws Exception {
        JSONObject result = run("run", "while True: pass", "");
        assertTrue(result.getBoolean("timeout"));
        assertTrue(result.isNull("exit_code"));
        assertFalse(result.getBoolean("success"));
    }

    @Test
    public void textFileExerciseReturnsItsFiles() throws Exception {
        // Files the program writes in files mode come back under files, keyed by name with their
        // text.
        JSONObject result = run("files",
            "with open('notes.txt', 'w') as f:\n    f.write('bonjour')\nprint(open('notes.txt').read())", "");
        assertEquals("bonjour\n", result.getString("stdout"));
        assertEquals("bonjour", result.getJSONObject("files").getString("notes.txt"));
    }

    @Test
    public void mentorExplainsAnErrorAndAWorkingProgram() throws Exception {
        // The mentor names the error type and line, 2 for print(y); a working program gets a null
        // error and a different hint.
        JSONObject mentor = run("mentor", "x = 1\nprint(y)", "").getJSONObject("mentor");
        assertEquals("NameError", mentor.getString("error"));
        assertEquals(2, mentor.getInt("line"));
        assertFalse(mentor.getString("hint").isEmpty());

        JSONObject fine = run("mentor", "print(6 * 7)", "").getJSONObject("mentor");
        assertTrue(fine.isNull("error"));
        assertFalse(fine.getString("hint").equals(mentor.getString("hint")));
    }

    @Test
    public void unknownModeIsBlockedAndTheThirtyFirstStartIsRateLimited() throws Exception {
        // The rejected shell call does not use up a start: the next thirty still reach the runner
        // and fail as runner_unavailable since the service cannot be bound, and the thirty-first
        // gets rate_limit.
        assertEquals("untrusted_code_blocked", broker.run("shell", new JSONObject()).getString("system_error"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, PythonWorkerService.class));
        for (int start = 0; start < 30; start++) {
            assertEquals("runner_unavailable", broker.run("run", new JSONObject()).getString("system_error"));
        }
        assertEquals("rate_limit", broker.run("run", new JSONObject()).getString("system_error"));
    }
}
