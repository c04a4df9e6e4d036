# Stand-in for the DNS-over-HTTPS resolver used by OkHttpDns (JSON /resolve API), answering from this machine's resolver.
import json, socket, sys
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlparse, parse_qs

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8704


class H(BaseHTTPRequestHandler):
    def do_GET(self):
        u = urlparse(self.path)
        if u.path not in ("/resolve", "/dns-query"):
            return self.reply(404, {"error": "not found"})
        q = parse_qs(u.query)
        name = q.get("name", [""])[0]
        try:
            ips = sorted({a[4][0] for a in socket.getaddrinfo(name, None, socket.AF_INET)})
        except OSError:
            ips = []
        ans = [{"name": name, "type": 1, "TTL": 60, "data": ip} for ip in ips]
        self.reply(200, {"Status": 0 if ips else 3, "Answer": ans})

    def reply(self, code, obj):
        b = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/dns-json")
        self.send_header("Content-Length", str(len(b)))
        self.end_headers()
        self.wfile.write(b)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), H).serve_forever()
