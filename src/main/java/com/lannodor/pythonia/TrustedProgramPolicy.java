/*
 * Lets a program run under the "run" action only when its source text exactly matches one of the
 * listed texts.
 */
package com.lannodor.pythonia;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class TrustedProgramPolicy {
    private static final Set<String> REVIEWED = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "print(\"Bonjour, je commence Python !\")",
        "print(\"Bonjour Trinity\")",
        "print(\"Je cree mon premier programme Python\")",
        "print(\"Salut Python\")",
        "print(\"Etape 1\")\nprint(\"Etape 2\")",
        "print(\"Bienvenue\", \"Maya\")",
        "print(\"Bienvenue dans TRINITY PYTHON IA\")\nprint(\"Aujourd'hui, je decouvre Python pas a pas\")\nprint(\"Objectif : comprendre, construire, progresser\")",
        "print(6 * 7)",
        "name = input()\nprint(\"Bonjour \" + name)",
        "print(\"Bonjour\""
    )));

    /**
     * Length is checked on the raw text, at most 16384 characters. Then CRLF becomes LF and the
     * ends are trimmed before the exact match. For example, "  print(6 * 7)\r\n" becomes "print(6
     * * 7)" and passes, while any other spacing inside the code fails.
     */
    static boolean allows(String action, String code) {
        return "run".equals(action) && code != null && code.length() <= 16 * 1024 &&
            REVIEWED.contains(code.replace("\r\n", "\n").trim());
    }
}
