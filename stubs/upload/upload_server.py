#!/usr/bin/env python3
# Stands in for the upload server that Uploader.run POSTs its JSON report to (Uploader.URL).
# It receives POST /up?k=TOKEN, stores each accepted report as DIR/N.json with N counting up
# from the files already there, and answers {"ok":true,"id":N}. A wrong token gets 403, a body
# that is not a JSON object gets 400, any other path gets 404. Binds 127.0.0.1 only.
# 用法：python3 stubs/upload/upload_server.py [--port 8765] [--dir DIR] [--token T]
import argparse, json, os
from http.server import HTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlsplit, parse_qs

ap = argparse.ArgumentParser()
ap.add_argument("--port", type=int, default=8765)
ap.add_argument("--dir", default="uploads")
ap.add_argument("--token", default="YOUR_UPLOAD_TOKEN")
args = ap.parse_args()
os.makedirs(args.dir, exist_ok=True)


class H(BaseHTTPRequestHandler):
    def answer(self, code, obj):
        b = json.dumps(obj, separators=(",", ":")).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(b)))
        self.end_headers()
        self.wfile.write(b)

    def do_POST(self):
        u = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if u.path != "/up":
            return self.answer(404, {"ok": False, "error": "not found"})
        if parse_qs(u.query).get("k") != [args.token]:
            return self.answer(403, {"ok": False, "error": "bad token"})
        try:
            rep = json.loads(body.decode("utf-8"))
        except ValueError:
            rep = None
        if not isinstance(rep, dict):
            return self.answer(400, {"ok": False, "error": "not a JSON object"})
        n = 1 + max([int(f[:-5]) for f in os.listdir(args.dir)
                     if f.endswith(".json") and f[:-5].isdigit()], default=0)
        with open(os.path.join(args.dir, "%d.json" % n), "w", encoding="utf-8") as f:
            json.dump(rep, f, ensure_ascii=False, indent=1)
        self.answer(200, {"ok": True, "id": n})

    def do_GET(self):
        self.answer(404, {"ok": False, "error": "not found"})


srv = HTTPServer(("127.0.0.1", args.port), H)
print("upload stand-in listening on http://127.0.0.1:%d/up -> %s" % (srv.server_port, os.path.abspath(args.dir)), flush=True)
srv.serve_forever()
