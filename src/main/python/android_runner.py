"""Runs the learner's code for PythonWorkerService: dispatch(request) takes the worker's JSON text
{"kind": ..., "payload": {"code", "stdin", "unit_id"}} and returns the runner result as JSON text."""
import io
import json
import linecache
import os
import sys
import tempfile
import time
import traceback

TIME_LIMIT = 3.0
OUTPUT_LIMIT = 20000
FILENAME = "main.py"

HINTS = {
    "SyntaxError": "Vérifie la syntaxe : parenthèses, guillemets et deux-points.",
    "IndentationError": "Vérifie l'indentation : les lignes d'un même bloc commencent au même niveau.",
    "NameError": "Un nom est utilisé avant d'être défini : vérifie son orthographe ou crée la variable avant.",
    "TypeError": "Une opération mélange des types incompatibles : convertis la valeur avec int() ou str().",
    "ValueError": "La valeur n'a pas la forme attendue : vérifie ce que tu convertis.",
    "ZeroDivisionError": "Une division par zéro : vérifie le diviseur avant de diviser.",
}
TIMEOUT_HINT = "Le programme a dépassé le temps permis : vérifie la condition de sortie de tes boucles."
OTHER_HINT = "Lis le message d'erreur et la ligne indiquée, puis corrige pas à pas."
SUCCESS_HINT = "Bravo, le programme s'exécute sans erreur !"


class Timeout(BaseException):
    pass


class CappedOutput(io.TextIOBase):
    def __init__(self):
        self.parts = []
        self.size = 0
        self.limited = False

    def write(self, text):
        room = OUTPUT_LIMIT - self.size
        if len(text) > room:
            self.limited = True
            text = text[:max(room, 0)]
        self.parts.append(text)
        self.size += len(text)
        return len(text)

    def getvalue(self):
        return "".join(self.parts)


def run(code, stdin):
    """Runs code as __main__ with stdin as its input; returns the result and the learner's error."""
    stdout, stderr = CappedOutput(), CappedOutput()
    saved = sys.stdin, sys.stdout, sys.stderr
    linecache.cache[FILENAME] = (len(code), None, code.splitlines(True), FILENAME)
    deadline = time.monotonic() + TIME_LIMIT

    def trace(frame, event, arg):
        # Opcode events too in the learner's frames, so a loop on a single line is stopped as well.
        frame.f_trace_opcodes = frame.f_code.co_filename == FILENAME
        if time.monotonic() > deadline:
            raise Timeout()
        return trace

    exit_code, timed_out, error, line = 0, False, None, None
    started = time.monotonic()
    sys.stdin, sys.stdout, sys.stderr = io.StringIO(stdin), stdout, stderr
    try:
        program = compile(code, FILENAME, "exec")
        sys.settrace(trace)
        exec(program, {"__name__": "__main__", "__builtins__": __builtins__})
    except Timeout:
        exit_code, timed_out = None, True
    except SystemExit as stop:
        code_value = stop.code
        if code_value is not None and not isinstance(code_value, int):
            stderr.write(str(code_value) + "\n")
            code_value = 1
        exit_code = code_value or 0
    except BaseException as caught:
        frames = [f for f in traceback.extract_tb(caught.__traceback__) if f.filename == FILENAME]
        text = traceback.format_exception_only(type(caught), caught)
        if frames:
            text = ["Traceback (most recent call last):\n"] + traceback.format_list(frames) + text
        stderr.write("".join(text))
        exit_code, error = 1, type(caught).__name__
        line = frames[-1].lineno if frames else getattr(caught, "lineno", None)
    finally:
        sys.settrace(None)
        sys.stdin, sys.stdout, sys.stderr = saved
        linecache.cache.pop(FILENAME, None)
    result = {
        "success": exit_code == 0,
        "stdout": stdout.getvalue(),
        "stderr": stderr.getvalue(),
        "exit_code": exit_code,
        "duration": round(time.monotonic() - started, 3),
        "timeout": timed_out,
        "output_limited": stdout.limited or stderr.limited,
        "system_error": None,
    }
    return result, error, line


def run_in_folder(code, stdin):
    """The same run in a new empty working folder; adds the text of the files left there."""
    previous = os.getcwd()
    with tempfile.TemporaryDirectory() as folder:
        os.chdir(folder)
        try:
            result, _, _ = run(code, stdin)
        finally:
            os.chdir(previous)
        files = {}
        for root, _, names in os.walk(folder):
            for name in names:
                path = os.path.join(root, name)
                with open(path, encoding="utf-8", errors="replace") as handle:
                    files[os.path.relpath(path, folder)] = handle.read(OUTPUT_LIMIT)
        result["files"] = files
    return result


def dispatch(request):
    message = json.loads(request)
    kind = message.get("kind")
    payload = message.get("payload") or {}
    code, stdin = str(payload.get("code", "")), str(payload.get("stdin", ""))
    if kind == "pedagogy-files":
        return json.dumps(run_in_folder(code, stdin))
    result, error, line = run(code, stdin)
    if kind == "mentor":
        hint = TIMEOUT_HINT if result["timeout"] else HINTS.get(error, OTHER_HINT) if error else SUCCESS_HINT
        result["mentor"] = {"error": error, "line": line, "hint": hint}
    return json.dumps(result)
