// Stand-in for Chaquopy's PyObject: a module of the app's Python source, whose functions are called
// in a python3 process of their own. The arguments go to the process as a JSON list on its standard
// input, and str() of the function's result comes back on its standard output.
package com.chaquo.python;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

public final class PyObject {
    private static final String CALL = "import importlib, json, sys\n"
        + "sys.path.insert(0, sys.argv[1])\n"
        + "result = getattr(importlib.import_module(sys.argv[2]), sys.argv[3])(*json.load(sys.stdin))\n"
        + "sys.stdout = sys.__stdout__\n"
        + "sys.stdout.write(str(result))\n";
    private final String module;
    private final String text;

    private PyObject(String module, String text) {
        this.module = module;
        this.text = text;
    }

    static PyObject module(String name) {
        return new PyObject(name, "<module '" + name + "'>");
    }

    public PyObject callAttr(String name, Object... args) {
        try {
            String path = new File(System.getProperty("chaquopy.python.path", "src/main/python")).getAbsolutePath();
            Process process = new ProcessBuilder("python3", "-c", CALL, path, module, name)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            try (OutputStream input = process.getOutputStream()) {
                input.write(new JSONArray(args).toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream stream = process.getInputStream()) {
                stream.transferTo(output);
            }
            // A failing call throws IllegalStateException here, where Chaquopy raises PyException.
            if (process.waitFor() != 0) throw new IllegalStateException(module + "." + name + " failed");
            // The result keeps only its str() text; unlike a Chaquopy PyObject, it has no
            // attributes that can be called.
            return new PyObject(null, output.toString(StandardCharsets.UTF_8));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    @Override public String toString() {
        return text;
    }
}
