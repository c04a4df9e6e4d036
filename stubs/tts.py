# Stand-in for the OpenAI-compatible TTS service: POST /v1/audio/speech (WAV from Debian's espeak-ng), /v1/audio/voices (voice cloning).
import email.parser, json, secrets, struct, subprocess, sys, threading, zlib
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8702
PITCH = {"alloy": 50, "echo": 30, "nova": 70}   # catalog voices: espeak pitch
lock = threading.Lock()
voices = {}   # cloned voice_id -> {voice_id, name, model, language, pitch}


def fix_wav(data):
    """espeak-ng writes placeholder RIFF/data sizes when writing to a pipe; put the real ones in."""
    if data[:4] != b"RIFF":
        return data
    data = bytearray(data)
    struct.pack_into("<I", data, 4, len(data) - 8)
    i = data.find(b"data", 12)
    if i > 0:
        struct.pack_into("<I", data, i + 4, len(data) - i - 8)
    return bytes(data)


def speak(text, speed, pitch):
    wpm = max(80, min(450, int(175 * speed)))
    out = subprocess.run(["espeak-ng", "-v", "zh", "--stdout", "-s", str(wpm), "-p", str(pitch), "--", text],
                         capture_output=True, timeout=60)
    if out.returncode != 0 or not out.stdout:
        raise RuntimeError(out.stderr.decode(errors="replace") or "espeak-ng failed")
    return fix_wav(out.stdout)


class H(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, code, obj, ctype="application/json; charset=utf-8"):
        b = obj if isinstance(obj, bytes) else json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(b)))
        self.end_headers()
        self.wfile.write(b)

    def do_GET(self):
        if self.path.rstrip("/").endswith("/audio/voices"):
            with lock:
                return self.reply(200, {"data": [dict(v) for v in voices.values()]})
        self.reply(404, {"error": {"message": "not found"}})

    def do_POST(self):
        path = self.path.split("?")[0].rstrip("/")
        if not self.headers.get("Authorization", "").startswith("Bearer "):
            return self.reply(401, {"error": {"message": "missing API key"}})
        if path.endswith("/audio/speech"):
            return self.speech()
        if path.endswith("/audio/voices"):
            return self.clone()
        self.reply(404, {"error": {"message": "not found"}})

    def speech(self):
        n = int(self.headers.get("Content-Length") or 0)
        try:
            req = json.loads(self.rfile.read(n) or b"{}")
        except ValueError:
            return self.reply(400, {"error": {"message": "invalid JSON"}})
        text = str(req.get("input", "")).strip()
        fmt = req.get("response_format") or req.get("format") or "wav"
        if not text:
            return self.reply(400, {"error": {"message": "input is empty"}})
        if fmt != "wav":
            return self.reply(400, {"error": {"message": "only wav is supported"}})
        voice = str(req.get("voice", ""))
        with lock:
            pitch = voices[voice]["pitch"] if voice in voices else PITCH.get(voice, 50)
        try:
            wav = speak(text, float(req.get("speed") or 1.0), pitch)
        except Exception as e:
            return self.reply(500, {"error": {"message": str(e)}})
        self.reply(200, wav, "audio/wav")

    def clone(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n)
        head = b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n"
        msg = email.parser.BytesParser().parsebytes(head + raw)
        fields = {}
        for part in (msg.get_payload() if msg.is_multipart() else []):
            fields[part.get_param("name", header="content-disposition")] = part.get_payload(decode=True) or b""
        audio = fields.get("file", b"")
        if not audio:
            return self.reply(400, {"error": {"message": "file is required"}, "message": "缺少录音文件"})
        name = fields.get("name", b"").decode("utf-8", "replace").strip() or "克隆音色"
        vid = "clone-" + secrets.token_hex(6)
        v = {"voice_id": vid, "name": name, "model": fields.get("model", b"").decode() or "speech-2.8-hd",
             "language": fields.get("language", b"zh").decode(), "pitch": 20 + zlib.crc32(audio) % 60}
        with lock:
            voices[vid] = v
        self.reply(200, {"data": dict(v)})


if __name__ == "__main__":
    print("TTS stand-in on http://127.0.0.1:%d/v1" % PORT, flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), H).serve_forever()
