// The start: runs the app under Robolectric with the host stand-ins, as a user would on a device.
// mvn -q test -Dtest=Device -Dmessages=stubs/demo.jsonl
// It prints the URL that the WebView loaded, fetches that page and its script through the app's
// TrinityWebViewClient, then plays the file named by -Dmessages, one action a line: a bridge
// message as the page posts it (its reply is printed), "GET <url>" (a resource request) or
// "OPEN <url>" (a link the user follows).
package com.lannodor.pythonia.host;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWebViewFeature.class, ShadowWebViewCompat.class})
public class Device {
    @Test
    public void start() throws Exception {
        WebView view = Host.launch();
        String url = shadowOf(view).getLastLoadedUrl();
        System.out.println("LOAD " + url);
        Matcher script = Pattern.compile("<script[^>]* src=\"([^\"]+)\"").matcher(show(view, url));
        while (script.find()) show(view, URI.create(url).resolve(script.group(1)).toString());
        String messages = System.getProperty("messages");
        if (messages == null) return;
        for (String line : Files.readAllLines(Paths.get(messages), StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            if (line.startsWith("GET ")) show(view, line.substring(4).trim());
            else if (line.startsWith("OPEN ")) System.out.println(line + " -> " + Host.open(view, line.substring(5).trim()));
            else System.out.println("POST " + line + "\n  -> " + Host.post(view, line));
        }
    }

    private static String show(WebView view, String url) throws Exception {
        WebResourceResponse response = Host.get(view, url);
        byte[] body = response.getData().readAllBytes();
        // A response without a status set is served by the WebView as 200.
        int status = response.getStatusCode() == 0 ? 200 : response.getStatusCode();
        System.out.println("GET " + url + " -> " + status + " " + response.getMimeType()
            + " " + body.length + " bytes");
        return new String(body, StandardCharsets.UTF_8);
    }
}
