#!/usr/bin/env python3
"""Stand-in for the signage backend that the player talks to, for trying the app on this machine.

Standard library only, on loopback:  python3 stubs/backend.py PORT [DATA_FILE]
Accounts (6-digit code, username, playlist and media) come from DATA_FILE (stubs/backend.json),
re-read whenever it changes, so a playlist can be changed while it runs. Media files are served
from stubs/media/. A remote command is queued for a device with
  curl -X POST 'http://127.0.0.1:PORT/admin/command/?device_id=ID&command=reboot'   (or exit)
"""
import hashlib
import json
import mimetypes
import os
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
DATA_FILE = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "backend.json")
MEDIA_DIR = os.path.join(HERE, "media")

lock = threading.Lock()
accounts = {}       # account_code -> account from the data file
data_mtime = None
devices = {}        # device_id -> {"code", "name", "model", "token", "commands", "heartbeat"}


def load_accounts():
    global accounts, data_mtime
    mtime = os.path.getmtime(DATA_FILE)
    if mtime != data_mtime:
        with open(DATA_FILE, encoding="utf-8") as f:
            accounts = {a["account_code"]: a for a in json.load(f)["accounts"]}
        data_mtime = mtime
        print(f"accounts loaded from {DATA_FILE}: {', '.join(accounts)}", flush=True)


def device_for_token(headers):
    auth = headers.get("Authorization", "")
    token = auth[len("Bearer "):] if auth.startswith("Bearer ") else None
    for device_id, device in devices.items():
        if token and device["token"] == token:
            return device_id, device
    return None, None


class Handler(BaseHTTPRequestHandler):
    def send_json(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}")

    def do_GET(self):
        url = urlparse(self.path)
        with lock:
            load_accounts()
            if url.path == "/api/tv/check-status/":
                device_id = parse_qs(url.query).get("device_id", [""])[0]
                device = devices.get(device_id)
                if device is None or device["code"] not in accounts:
                    return self.send_json(404, {"detail": "device not linked"})
                account = accounts[device["code"]]
                return self.send_json(200, {"token": device["token"],
                                            "tv": {"username": account["username"], "name": device["name"]}})
            if url.path == "/api/tv/sync/":
                device_id, device = device_for_token(self.headers)
                if device is None:
                    return self.send_json(401, {"detail": "invalid token"})
                account = accounts.get(device["code"])
                if account is None:
                    return self.send_json(404, {"detail": "no playlist"})
                content = json.dumps([account["playlist"], account["media"]], sort_keys=True)
                command = device["commands"].pop(0) if device["commands"] else None
                return self.send_json(200, {"version": hashlib.sha1(content.encode()).hexdigest()[:12],
                                            "playlist": account["playlist"], "media": account["media"],
                                            "command": command})
        if url.path.startswith("/media/"):
            path = os.path.join(MEDIA_DIR, os.path.basename(url.path))
            if not os.path.isfile(path):
                return self.send_json(404, {"detail": "no such file"})
            with open(path, "rb") as f:
                data = f.read()
            self.send_response(200)
            self.send_header("Content-Type", mimetypes.guess_type(path)[0] or "application/octet-stream")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)
            return
        self.send_json(404, {"detail": "not found"})

    def do_POST(self):
        url = urlparse(self.path)
        with lock:
            load_accounts()
            if url.path == "/api/tv/register/":
                body = self.read_json()
                code = body.get("account_code")
                if code not in accounts:
                    return self.send_json(404, {"detail": "account code not found"})
                device = devices.setdefault(body["device_id"], {"token": secrets.token_hex(16), "commands": []})
                device.update(code=code, name=body.get("name", ""), model=body.get("model", ""))
                print(f"device {body['device_id']} linked to account {code}", flush=True)
                return self.send_json(201, {"device_id": body["device_id"], "linked": True})
            if url.path == "/api/tv/heartbeat/":
                device_id, device = device_for_token(self.headers)
                if device is None:
                    return self.send_json(401, {"detail": "invalid token"})
                device["heartbeat"] = self.read_json()
                print(f"heartbeat from {device_id}: {device['heartbeat']}", flush=True)
                return self.send_json(200, {"ok": True})
            if url.path == "/admin/command/":
                query = parse_qs(url.query)
                device = devices.get(query.get("device_id", [""])[0])
                if device is None:
                    return self.send_json(404, {"detail": "unknown device"})
                device["commands"].append(query["command"][0])
                return self.send_json(200, {"queued": query["command"][0]})
        self.send_json(404, {"detail": "not found"})


if __name__ == "__main__":
    port = int(sys.argv[1])
    load_accounts()
    print(f"backend stand-in on http://127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
