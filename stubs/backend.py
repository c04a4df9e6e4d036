# Stand-in for the account backend (sign-in, live sessions, voice settings, AI config, voices, reports, version).
import hashlib, json, os, re, secrets, sys, threading, time
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlparse, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8700
HOST = "http://127.0.0.1"
LLM_BASE = os.environ.get("STUB_LLM_BASE", HOST + ":8701/v1")
TTS_BASE = os.environ.get("STUB_TTS_BASE", HOST + ":8702/v1")
TOKEN_TTL = 30 * 60      # seconds an access token is accepted
SESSION_TTL = 180        # a live session without heartbeat for this long has ended
VOICES = [("alloy", "标准女声"), ("echo", "低沉男声"), ("nova", "明亮女声")]

with open(os.path.join(HERE, "accounts.json"), encoding="utf-8") as f:
    ACCOUNTS = {a["username"]: a for a in json.load(f)}

lock = threading.Lock()
access = {}      # token -> (username, issued)
refresh = {}     # token -> username
sessions = {}    # id -> {user, deviceId, ended, beat}
settings = {}    # username -> {"version": n, "settings": {...}}
clones = {}      # username -> {voiceId: {voiceId, name, model}}


def issue(username):
    a, r = secrets.token_hex(16), secrets.token_hex(16)
    access[a] = (username, time.time())
    refresh[r] = username
    u = ACCOUNTS[username]
    return {"accessToken": a, "refreshToken": r, "expiresIn": TOKEN_TTL,
            "user": public_user(u)}


def public_user(u):
    return {"id": u["id"], "username": u["username"], "displayName": u["displayName"], "role": u["role"]}


def live(s):
    return not s["ended"] and time.time() - s["beat"] < SESSION_TTL


class H(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, code, obj):
        b = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(b)))
        self.end_headers()
        self.wfile.write(b)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        try:
            return json.loads(raw or b"{}")
        except ValueError:
            return {}

    def user(self):
        h = self.headers.get("Authorization", "")
        t = access.get(h[7:].strip()) if h.startswith("Bearer ") else None
        if not t or time.time() - t[1] > TOKEN_TTL:
            return None
        return ACCOUNTS.get(t[0])

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PUT(self):
        self.route("PUT")

    def do_DELETE(self):
        self.route("DELETE")

    def route(self, method):
        u = urlparse(self.path)
        path, q = re.sub("/+", "/", u.path).rstrip("/"), parse_qs(u.query)
        body = self.body() if method in ("POST", "PUT") else {}
        with lock:
            if path == "/api/auth/login" and method == "POST":
                a = ACCOUNTS.get(str(body.get("username", "")).strip())
                if not a or a["password"] != body.get("password"):
                    return self.reply(401, {"error": "用户名或密码错误"})
                return self.reply(200, issue(a["username"]))
            if path == "/api/auth/refresh" and method == "POST":
                name = refresh.pop(str(body.get("refreshToken", "")), None)
                if not name:
                    return self.reply(401, {"error": "refreshToken 无效"})
                return self.reply(200, issue(name))
            if path == "/api/app/version" and method == "GET":
                return self.version(q)
            if path.startswith("/downloads/") and method == "GET":
                return self.download(path)
            user = self.user()
            if user is None:
                return self.reply(401, {"error": "未登录或登录已过期"})
            return self.app(method, path, q, body, user)

    def app(self, method, path, q, body, user):
        name = user["username"]
        parts = path.split("/")
        if path == "/api/auth/me" and method == "GET":
            return self.reply(200, {"user": public_user(user)})
        if path == "/api/app/sessions/start" and method == "POST":
            device = str(body.get("deviceId", ""))
            for s in sessions.values():
                if s["user"] == name and live(s):
                    if s["deviceId"] != device and not body.get("force"):
                        return self.reply(409, {"error": "该账号已在其他设备直播中"})
                    s["ended"] = True
            sid = secrets.token_hex(8)
            sessions[sid] = {"user": name, "deviceId": device, "ended": False, "beat": time.time()}
            return self.reply(200, {"session": {"id": sid, "deviceId": device, "status": "LIVE"}})
        if len(parts) == 6 and parts[:4] == ["", "api", "app", "sessions"] and method == "POST":
            s = sessions.get(parts[4])
            if not s or s["user"] != name:
                return self.reply(404, {"error": "会话不存在"})
            if parts[5] == "heartbeat":
                if not live(s):
                    s["ended"] = True
                    return self.reply(410, {"error": "会话已结束"})
                s["beat"] = time.time()
                return self.reply(200, {"ok": True})
            if parts[5] == "end":
                s["ended"] = True
                return self.reply(200, {"ok": True})
        if path == "/api/app/voice-settings":
            cur = settings.setdefault(name, {"version": 0, "settings": {}})
            if method == "GET":
                return self.reply(200, cur)
            if method == "PUT":
                if body.get("baseVersion") != cur["version"]:
                    return self.reply(409, {"error": "设置已被其他设备修改，请刷新后重试", "version": cur["version"]})
                cur["version"] += 1
                cur["settings"] = body.get("settings") or {}
                return self.reply(200, cur)
        if path == "/api/app/ai/config" and method == "GET":
            return self.reply(200, ai_config(name))
        if path == "/api/app/bootstrap" and method == "GET":
            c = ai_config(name)
            return self.reply(200, {"user": public_user(user), "aiConfigs": [
                dict(kind="LLM", **c["llm"]), {"kind": "TTS", "baseUrl": TTS_BASE, "model": c["tts"]["model"]}]})
        if path == "/api/app/tts-voices" and method == "GET":
            return self.reply(200, {"items": [{"voiceId": v, "name": n} for v, n in VOICES]})
        if path == "/api/app/voice-clones":
            mine = clones.setdefault(name, {})
            if method == "GET":
                return self.reply(200, {"items": list(mine.values())})
            if method == "POST":
                vid = str(body.get("voiceId", "")).strip()
                if not vid:
                    return self.reply(400, {"error": "缺少 voiceId"})
                mine[vid] = {"voiceId": vid, "name": body.get("name") or vid, "model": body.get("model") or "cosyvoice-v2"}
                return self.reply(200, mine[vid])
        if path.startswith("/api/app/voice-clones/") and method == "DELETE":
            gone = clones.setdefault(name, {}).pop(parts[-1], None)
            return self.reply(200 if gone else 404, {"ok": bool(gone)})
        if path == "/api/app/report" and method == "POST":
            rec = dict(body, user=name, receivedAt=time.strftime("%Y-%m-%dT%H:%M:%S"))
            with open(os.path.join(HERE, "reports.log"), "a", encoding="utf-8") as f:
                f.write(json.dumps(rec, ensure_ascii=False) + "\n")
            return self.reply(200, {"ok": True})
        return self.reply(404, {"error": "not found: %s %s" % (method, path)})

    def version(self, q):
        try:
            code = int(q.get("versionCode", ["0"])[0])
        except ValueError:
            code = 0
        latest = None
        path = os.path.join(HERE, "version.json")   # optional: {"versionCode","versionName","file","changelog","force"}
        if os.path.exists(path):
            with open(path, encoding="utf-8") as f:
                v = json.load(f)
            apk = os.path.join(HERE, "downloads", v.get("file", ""))
            if v.get("file") and os.path.isfile(apk):
                with open(apk, "rb") as f:
                    data = f.read()
                latest = {"versionCode": v["versionCode"], "versionName": v.get("versionName", ""),
                          "url": "downloads/" + v["file"], "sha256": hashlib.sha256(data).hexdigest(),
                          "sizeBytes": len(data), "changelog": v.get("changelog", ""), "force": bool(v.get("force"))}
        has = bool(latest and latest["versionCode"] > code)
        return self.reply(200, {"hasUpdate": has, "latest": latest})

    def download(self, path):
        p = os.path.join(HERE, "downloads", os.path.basename(path))
        if not os.path.isfile(p):
            return self.reply(404, {"error": "not found"})
        with open(p, "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "application/vnd.android.package-archive")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def ai_config(name):
    voices = [v for v, _ in VOICES]
    return {
        "llm": {"baseUrl": LLM_BASE, "model": "stub-chat"},
        "tts": {"protocol": "openai-audio", "baseUrl": TTS_BASE, "model": "espeak-ng", "voices": voices,
                "clone": {"protocol": "newapi-enrollment", "baseUrl": TTS_BASE, "model": "espeak-ng-clone"},
                "capabilities": {"stream": False, "cloneCreate": True, "clonePlayback": True}},
    }


if __name__ == "__main__":
    print("backend stand-in on %s:%d" % (HOST, PORT), flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), H).serve_forever()
