#!/usr/bin/env python3
"""Stand-in for the Ralteza API server, which can't be had here: a small working replacement that
keeps its state in memory. Usage: python3 stubs/api_server.py PORT stubs/data.json (binds 127.0.0.1).
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

APPS = {}       # app_id -> {"flags": {...}, "messages": [...]} from the data file
DEVICES = {}    # (app_id, device_uid) -> {fields, tags, external_user_id, subscribed, events, receipts, seen}


def device(app, uid):
    return DEVICES.setdefault((app, uid), {"tags": {}, "events": [], "receipts": [], "seen": set()})


def handle(path, body):
    """Returns (status, answer, what was stored or answered) for one request."""
    app, uid = body.get("app_id"), body.get("device_uid")
    if app not in APPS:
        return 404, {"error": "unknown app"}, "unknown app"
    if path == "/register":
        fields = body.get("device") or {}
        uid = fields.get("device_uid")
        device(app, uid).update(fields)
        return 200, {"ok": True}, "device " + json.dumps(fields, sort_keys=True)
    d = device(app, uid)
    if path == "/user":
        d["external_user_id"] = body.get("external_user_id")
        return 200, {"ok": True}, "external_user_id=%s" % json.dumps(d["external_user_id"])
    if path == "/tags":
        d["tags"].update(body.get("set") or {})
        for key in body.get("remove") or []:
            d["tags"].pop(key, None)
        return 200, {"ok": True}, "tags " + json.dumps(d["tags"], sort_keys=True)
    if path == "/subscription":
        d["subscribed"] = body.get("subscribed")
        return 200, {"ok": True}, "subscribed=%s" % json.dumps(d["subscribed"])
    if path in ("/events", "/receipts"):
        key = path[1:]
        items = body.get(key) or []
        d[key].extend(items)
        return 200, {"ok": True}, "%s %s" % (key, json.dumps(items))
    if path == "/config":
        flags = APPS[app].get("flags", {})
        return 200, {"flags": flags}, "flags " + json.dumps(flags)
    if path == "/inapp":
        messages = [m for m in APPS[app].get("messages", []) if m.get("id") not in d["seen"]]
        return 200, {"messages": messages}, "messages %s" % [m.get("id") for m in messages]
    if path == "/inapp_seen":
        d["seen"].add(body.get("message_id"))
        return 200, {"ok": True}, "seen %s" % sorted(d["seen"])
    return 404, {"error": "unknown path"}, "unknown path"


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            body = json.loads(raw)
            if not isinstance(body, dict):
                raise ValueError("not an object")
        except ValueError:
            status, answer, what, body = 400, {"error": "bad json"}, "bad json", {}
        else:
            status, answer, what = handle(self.path, body)
        out = json.dumps(answer).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)
        uid = body.get("device_uid") or (body.get("device") or {}).get("device_uid")
        print("%s app=%s device=%s %s -> %d" % (self.path, body.get("app_id"), uid, what, status), flush=True)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    with open(sys.argv[2]) as f:
        APPS.update(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("API stand-in on http://127.0.0.1:%s" % sys.argv[1], flush=True)
    server.serve_forever()
