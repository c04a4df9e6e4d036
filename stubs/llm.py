# Stand-in for the OpenAI-compatible LLM service (POST /v1/chat/completions); replies are computed from the request's messages.
import json, re, sys, time, zlib
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8701
ROLES = [("主播（主讲）", "MAIN"), ("副播（捧哏）", "CO"), ("三播", "THIRD"), ("四播", "FOURTH")]
UUID = re.compile(r"[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
STOP = ("最近", "说话方式", "禁止", "每句", "每一句", "要求", "回答观众问题", "没有弹幕", "本次必须")


def section(lines, starts):
    """Lines following the first line that starts with one of `starts`, up to a blank or marker line."""
    out, on = [], False
    for ln in lines:
        if on:
            if not ln.strip() or ln.startswith(STOP):
                break
            out.append(ln.strip())
        elif ln.startswith(starts):
            on = True
    return out


def facts(system):
    lines = system.split("\n")
    text = "\n".join(section(lines, ("本轮只讲这个知识片段", "本场知识库", "本场直播知识库")))
    if not text:
        text = next((ln.split("：", 1)[1] for ln in lines if ln.startswith("本场主题")), "")
    return [s.strip() for s in re.split(r"[。！？!?；;\n]", text) if len(s.strip()) > 1]


def pick(items, recent, seed, query=""):
    """Item sharing most characters with query, not said recently; ties start at a seed-dependent offset."""
    if not items:
        return "欢迎来到直播间，有问题随时发弹幕"
    start = zlib.crc32(seed.encode()) % len(items)
    order = items[start:] + items[:start]
    order.sort(key=lambda s: -len(set(s) & set(query)))
    return next((s for s in order if not any(s in r for r in recent)), order[0])


def clip(s, n):
    return s if len(s) <= n else s[:n]


def answer(messages):
    system = "\n".join(m.get("content", "") for m in messages if m.get("role") == "system")
    users = [m.get("content", "") for m in messages if m.get("role") == "user"]
    last = users[-1].strip() if users else ""
    lines = system.split("\n")
    m = re.search(r"不超过\s*(\d+)", system)
    limit = int(m.group(1)) if m else 60
    recent = section(lines, ("最近说过", "最近已经说过"))
    items = facts(system)
    if "连通性测试" in system:
        return "OK"
    if "翻译" in system:
        return last  # no real translation: the text comes back unchanged
    if '"speaker"' in system:
        return json.dumps(dialogue(lines, items, recent, limit), ensure_ascii=False)
    if "改写" in system:
        for d in ("深度改写：重新组织句式和开场，保留全部卖点和信息", "中度改写：换说法、换句式，保留核心卖点"):
            last = last.replace(d, "")
        return clip("跟大家说一下，" + last.strip(), limit)
    if "口播" in last:  # auto segment
        return clip(pick(items, recent, str(len(recent)) + system[-40:]), limit)
    # a reply to a viewer (danmaku) or any other chat request
    return clip("关于“%s”：%s" % (clip(last, 30), pick(items, recent, last, last)), max(limit, 40))


def dialogue(lines, items, recent, limit):
    hosts = []  # (speaker token, display name): the host id when one is readable, else the role code
    must = next((ln for ln in lines if ln.startswith("本次必须")), "")
    for ln in lines:
        if ln.startswith("本场主题"):
            break
        for label, code in ROLES:
            if label in ln and code not in [h[0] for h in hosts]:
                m = UUID.search(ln.split(label, 1)[0])
                token = m.group(0) if m else code
                name = must.split(token, 1)[0].split(")")[-1].split("：")[-1] if m and token in must else ""
                hosts.append((token, name.strip(" （(、，,")))
                break
    if not hosts:
        hosts = [("MAIN", "")]
    q = section(lines, ("回答观众问题",))
    out, said = [], list(recent)
    if q:
        co = hosts[1] if len(hosts) > 1 else hosts[0]
        out.append({"speaker": co[0], "text": clip("有朋友问：" + q[0], limit)})
    for i, (code, name) in enumerate(hosts):
        s = pick(items, said, str(i) + "".join(said), q[0] if q and i == 0 else "")
        said.append(s)
        lead = "我是%s，" % name.strip() if name.strip() and not out else ""
        out.append({"speaker": code, "text": clip(lead + s, limit)})
    return out


class H(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_POST(self):
        n = int(self.headers.get("Content-Length") or 0)
        try:
            req = json.loads(self.rfile.read(n) or b"{}")
        except ValueError:
            return self.reply(400, {"error": {"message": "invalid JSON"}})
        if not self.path.rstrip("/").endswith("/chat/completions"):
            return self.reply(404, {"error": {"message": "not found"}})
        if not self.headers.get("Authorization", "").startswith("Bearer "):
            return self.reply(401, {"error": {"message": "missing API key"}})
        text = answer(req.get("messages") or [])
        self.reply(200, {
            "id": "chatcmpl-stub-%d" % int(time.time() * 1000), "object": "chat.completion",
            "created": int(time.time()), "model": req.get("model", "stub-chat"),
            "choices": [{"index": 0, "message": {"role": "assistant", "content": text}, "finish_reason": "stop"}],
            "usage": {"prompt_tokens": 0, "completion_tokens": len(text), "total_tokens": len(text)}})

    def reply(self, code, obj):
        b = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(b)))
        self.end_headers()
        self.wfile.write(b)


if __name__ == "__main__":
    print("LLM stand-in on http://127.0.0.1:%d/v1" % PORT, flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), H).serve_forever()
