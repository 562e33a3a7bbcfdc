// The page talks to the app only through the TrinityAndroid bridge: one JSON envelope per request,
// replies matched to their request by id.
(function () {
  "use strict";
  var bridge = window.TrinityAndroid;
  var pending = {};
  var nextId = 1;

  function $(id) { return document.getElementById(id); }

  function call(method, path, payload) {
    return new Promise(function (resolve) {
      var id = String(nextId++);
      pending[id] = resolve;
      bridge.postMessage(JSON.stringify({ id: id, method: method, path: path, payload: payload || {} }));
    });
  }

  if (bridge) {
    bridge.onmessage = function (event) {
      var reply = JSON.parse(event.data);
      var resolve = pending[reply.id];
      if (resolve) { delete pending[reply.id]; resolve(reply); }
    };
  }

  function showStatus(reply) {
    var body = reply.body;
    $("status-message").textContent = body.user_message || body.error || "";
    $("status-code").textContent = body.code || "";
    $("status-key").textContent = body.masked_license_key || "";
  }

  function refresh() {
    call("GET", "/api/status").then(showStatus);
    call("POST", "/api/premium-access", { action: "mentor" }).then(function (reply) {
      $("mentor-access").textContent = reply.body.allowed ? "ouvert" : "fermé (" + reply.body.error + ")";
    });
  }

  function showUpdate(reply) {
    $("update-result").textContent = reply.body.code || reply.body.error;
  }

  function program() {
    return { unit_id: $("unit").value, code: $("code").value, stdin: $("stdin").value };
  }

  function showRun(reply) {
    var body = reply.body;
    var lines = [];
    if (body.stdout) lines.push(body.stdout);
    if (body.stderr) lines.push(body.stderr);
    Object.keys(body.files || {}).forEach(function (name) {
      lines.push("--- " + name + " ---\n" + body.files[name]);
    });
    if (body.mentor) lines.push("Mentor : " + body.mentor.hint);
    if (body.timeout) lines.push("Temps dépassé.");
    var error = body.system_error || body.error;
    if (error) lines.push("Erreur : " + error);
    $("output").textContent = lines.join("\n");
  }

  $("activate").addEventListener("click", function () {
    call("POST", "/api/configure-license", { license_key: $("license-key").value }).then(showStatus);
  });
  $("verify").addEventListener("click", function () {
    call("POST", "/api/verify-now").then(showStatus);
  });
  $("run").addEventListener("click", function () {
    var path = $("unit").value === "guided-demo" ? "/api/run-python" : "/api/run-python-text-files";
    call("POST", path, program()).then(showRun);
  });
  $("mentor").addEventListener("click", function () {
    call("POST", "/api/mentor", program()).then(showRun);
  });
  $("update-check").addEventListener("click", function () {
    call("GET", "/api/android-update").then(showUpdate);
  });
  $("update-install").addEventListener("click", function () {
    call("POST", "/api/android-update-install").then(showUpdate);
  });

  if (bridge) refresh();
  else $("status-message").textContent = "Ouvrez cette page dans l'application Android.";
})();
