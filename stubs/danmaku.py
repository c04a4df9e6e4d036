# Stand-in for the danmaku (live chat) relay: WebSocket server on 8889 pushing {"type":"chat",...};
# chats are given to it by HTTP POST /push on 8703 (or as JSON text by any WebSocket client).
import base64, hashlib, json, socketserver, struct, sys, threading
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler

WS_PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8889
PUSH_PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 8703
GUID = b"258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
lock = threading.Lock()
clients = set()


def frame(opcode, payload):
    n = len(payload)
    head = bytes([0x80 | opcode])
    if n < 126:
        head += bytes([n])
    elif n < 65536:
        head += bytes([126]) + struct.pack(">H", n)
    else:
        head += bytes([127]) + struct.pack(">Q", n)
    return head + payload


def broadcast(msg):
    data = frame(1, json.dumps(msg, ensure_ascii=False).encode())
    with lock:
        targets = list(clients)
    sent = 0
    for c in targets:
        try:
            c.send(data)
            sent += 1
        except OSError:
            pass
    return sent


def chat(obj):
    return {"type": "chat", "platform": str(obj.get("platform") or "test"),
            "user": str(obj.get("user") or "观众"), "content": str(obj.get("content") or "")}


class Client:
    def __init__(self, sock):
        self.sock, self.wlock = sock, threading.Lock()

    def send(self, data):
        with self.wlock:
            self.sock.sendall(data)


class WS(socketserver.StreamRequestHandler):
    def handle(self):
        headers = {}
        self.rfile.readline()
        while True:
            line = self.rfile.readline().decode("latin-1").strip()
            if not line:
                break
            k, _, v = line.partition(":")
            headers[k.strip().lower()] = v.strip()
        key = headers.get("sec-websocket-key")
        if not key:
            self.wfile.write(b"HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n")
            return
        accept = base64.b64encode(hashlib.sha1(key.encode() + GUID).digest()).decode()
        self.wfile.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                          "Sec-WebSocket-Accept: %s\r\n\r\n" % accept).encode())
        me = Client(self.request)
        with lock:
            clients.add(me)
        print("ws client connected (%d)" % len(clients), flush=True)
        try:
            self.loop(me)
        except (OSError, ValueError):
            pass
        finally:
            with lock:
                clients.discard(me)
            print("ws client gone (%d)" % len(clients), flush=True)

    def read(self, n):
        b = self.rfile.read(n)
        if len(b) < n:
            raise ValueError("closed")
        return b

    def loop(self, me):
        while True:
            b1, b2 = self.read(2)
            op, n = b1 & 0x0F, b2 & 0x7F
            if n == 126:
                n = struct.unpack(">H", self.read(2))[0]
            elif n == 127:
                n = struct.unpack(">Q", self.read(8))[0]
            mask = self.read(4) if b2 & 0x80 else b"\0\0\0\0"
            data = bytes(c ^ mask[i % 4] for i, c in enumerate(self.read(n)))
            if op == 8:
                me.send(frame(8, data[:2]))
                return
            if op == 9:
                me.send(frame(10, data))
            elif op == 1:
                try:
                    obj = json.loads(data.decode("utf-8"))
                except ValueError:
                    continue
                if isinstance(obj, dict) and obj.get("content"):
                    broadcast(chat(obj))


class Push(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_POST(self):
        n = int(self.headers.get("Content-Length") or 0)
        try:
            obj = json.loads(self.rfile.read(n) or b"{}")
        except ValueError:
            obj = None
        if self.path.split("?")[0].rstrip("/") != "/push":
            return self.reply(404, {"error": "not found"})
        if not isinstance(obj, dict) or not str(obj.get("content") or "").strip():
            return self.reply(400, {"error": "content is required"})
        self.reply(200, {"delivered": broadcast(chat(obj))})

    def reply(self, code, obj):
        b = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(b)))
        self.end_headers()
        self.wfile.write(b)


class WSServer(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


if __name__ == "__main__":
    threading.Thread(target=ThreadingHTTPServer(("127.0.0.1", PUSH_PORT), Push).serve_forever, daemon=True).start()
    print("danmaku relay: ws://127.0.0.1:%d, push: POST http://127.0.0.1:%d/push" % (WS_PORT, PUSH_PORT), flush=True)
    WSServer(("127.0.0.1", WS_PORT), WS).serve_forever()
