#!/usr/bin/env python3
"""Stub of the library's REST server, which can't be had: a small working replacement for tests and the example.

It serves the paths of GarroNia.OPEN_BRACE.ApiService and the media that tours point at, on this machine,
and computes every answer from the request and the data file it loads (users, organizations with keys and
secrets, applications, categories, tours with steps). Refusals are JSON bodies with a "message" array.
Sign-ins issue tokens, logout revokes them, registered clients get ids and secrets, and pushed analytics
are kept once their signature checks out. Every request is printed as one JSON line on stdout.

    python3 stubs/server.py [DATA_FILE] [--port 8089]
"""
import argparse, hashlib, hmac, json, os, secrets, sys, threading, time
from base64 import urlsafe_b64decode
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.Lock()
SESSIONS = {}      # access token -> {"email", "refresh", "guest"}
PENDING_OTP = {}   # email -> True while an OTP sign-in waits
CLIENTS = {}       # app_client_id -> {"client_code", "secret"}
RECEIVED = []      # accepted analytics bodies


class Refusal(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.body = status, {"code": code, "message": [message]}


def sign(path):
    """The CDN signature of a path (a file, or "/media/" for all of them)."""
    return "?sig=" + hmac.new(DATA["cdn_secret"].encode(), path.encode(), hashlib.sha256).hexdigest()[:32]


def sha256(text):
    return hashlib.sha256(text.encode()).hexdigest()


def find(kind, **match):
    return next((item for item in DATA[kind] if all(item.get(k) == v for k, v in match.items())), None)


def wire(value, base):
    """Media paths become URLs on this server; settings objects become the JSON texts the client parses."""
    if isinstance(value, dict):
        return {k: json.dumps(wire(v, base)) if k in ("tour_settings", "step_settings") else wire(v, base)
                for k, v in value.items()}
    if isinstance(value, list):
        return [wire(v, base) for v in value]
    if isinstance(value, str) and value.startswith("/media/"):
        return base + value
    return value


def session_user(user, guest=False):
    """Opens a session for the user and returns the user as the client stores it."""
    org = find("organizations", id=user["organization_id"])
    access, refresh = secrets.token_hex(16), secrets.token_hex(16)
    with LOCK:
        SESSIONS[access] = {"email": user.get("user_email"), "refresh": refresh, "guest": guest}
    fields = {k: v for k, v in user.items() if k not in ("password", "otp")}
    return dict(fields, is_guest=guest, role=user.get("role"), original_role=user.get("role"),
                organization={"name": org["name"], "image_url": org.get("image_url"), "player_mode": org.get("player_mode", False)},
                cdn_signature=sign("/media/"), access_token=access, refresh_token=refresh)


def require_session(headers):
    token = (headers.get("Authorization") or "").removeprefix("Bearer ")
    if token not in SESSIONS:
        raise Refusal(401, 1401, "Invalid or revoked token")
    return SESSIONS[token]


def listed(tour):
    """A tour as the tour list gives it: list_steps "none" leaves the steps out, "empty" sends none."""
    rule = tour.get("list_steps", "all")
    shown = {k: v for k, v in tour.items() if k not in ("steps", "list_steps")}
    if rule != "none":
        shown["steps"] = tour.get("steps", []) if rule == "all" else []
    return shown


def verify_jwt(token):
    """The organization of a sign-in with keys: an HS256 JWT naming org_key, signed with its secret."""
    try:
        header, payload, signature = token.split(".")
        claims = json.loads(urlsafe_b64decode(payload + "=" * (-len(payload) % 4)))
        org = find("organizations", key=claims.get("org_key"))
        expected = hmac.new(org["secret"].encode(), f"{header}.{payload}".encode(), hashlib.sha256).digest()
        if hmac.compare_digest(urlsafe_b64decode(signature + "=" * (-len(signature) % 4)), expected):
            return org
    except (ValueError, TypeError, KeyError, AttributeError):
        pass
    raise Refusal(401, 1005, "Invalid organization key or secret")


def accept_push(ref_id, raw):
    """Keeps a signed analytics body: hash(hash(raw stepsDetails JSON) + the client's secret)."""
    client = CLIENTS.get(ref_id)
    body = json.loads(raw)
    start = raw.find('"stepsDetails":')
    if client is None or client.get("secret") is None or body.get("app_client_id") != ref_id or start < 0:
        raise Refusal(403, 1403, "Unknown client")
    start += len('"stepsDetails":')
    _, end = json.JSONDecoder().raw_decode(raw, start)
    if sha256(sha256(raw[start:end]) + client["secret"]) != body.get("signature"):
        raise Refusal(401, 1402, "Invalid signature")
    with LOCK:
        RECEIVED.append(body)
        return {"status": "accepted", "received": len(RECEIVED)}


def route(method, parts, query, headers, raw):
    body = json.loads(raw) if raw else {}
    if method == "POST" and parts == ["auth", "login"]:
        user = find("users", user_email=body.get("email"))
        if user is None or user.get("password") != body.get("password"):
            raise Refusal(401, 1001, "Invalid email or password")
        if user.get("otp"):
            PENDING_OTP[user["user_email"]] = True
            return {"code": 1015, "data": {"user_email": user["user_email"]}}
        return {"code": 1000, "data": session_user(user)}
    if method == "POST" and parts == ["auth", "otp", "verify"]:
        user = find("users", user_email=body.get("email"))
        if user is None or not PENDING_OTP.get(user["user_email"]) or user.get("otp") != body.get("otp"):
            raise Refusal(401, 1002, "Invalid OTP")
        PENDING_OTP.pop(user["user_email"])
        return {"code": 1000, "data": session_user(user)}
    if method == "POST" and parts == ["auth", "otp", "resend"]:
        user = find("users", user_email=body.get("email"))
        if user is None or not user.get("otp"):
            raise Refusal(404, 1404, "Unknown user")
        PENDING_OTP[user["user_email"]] = True
        return {"code": 1015, "data": {"user_email": user["user_email"]}}
    if method == "POST" and parts == ["auth", "sso"]:
        org = find("organizations", key=headers.get("X-Organization-Key"))
        if org is None:
            raise Refusal(401, 1003, "Unknown organization key")
        user = find("users", user_email=body.get("email"), organization_id=org["id"])
        if user is None:
            raise Refusal(401, 1004, "User not in organization")
        return {"code": 1000, "data": session_user(user)}
    if method == "POST" and parts == ["auth", "keys"]:
        org = verify_jwt(headers.get("X-Auth-Token") or "")
        if not org.get("guest_access"):
            return {"code": 1016, "data": {}, "message": ["Guest access disabled"]}
        guest = {"user_id": "guest-" + secrets.token_hex(4), "first_name": "Guest", "last_name": org["name"],
                 "role": "user", "organization_id": org["id"]}
        return {"code": 1000, "data": session_user(guest, guest=True)}
    if method == "POST" and parts == ["auth", "logout"]:
        token = (headers.get("Authorization") or "").removeprefix("Bearer ")
        refresh = headers.get("X-Refresh-Token")
        with LOCK:
            found = [t for t, s in SESSIONS.items() if t == token or (refresh and s["refresh"] == refresh)]
            for t in found:
                del SESSIONS[t]
        if not found:
            raise Refusal(401, 1401, "Invalid or revoked token")
        return {"code": 1000, "message": ["Logged out"]}
    if method == "POST" and len(parts) == 3 and parts[0] == "clients" and parts[2] == "register":
        ref_id = "client-" + secrets.token_hex(4)
        CLIENTS[ref_id] = {"client_code": parts[1]}
        return {"app_client_id": ref_id}
    if method == "POST" and len(parts) == 3 and parts[0] == "clients" and parts[2] == "secret":
        client = CLIENTS.get(parts[1])
        if client is None or client["client_code"] != body.get("client_code"):
            raise Refusal(403, 1403, "Unknown client")
        client["secret"] = secrets.token_hex(16)
        return {"secret_key": client["secret"]}
    if method == "POST" and len(parts) == 3 and parts[0] == "insights" and parts[2] in ("events", "analytics"):
        return accept_push(parts[1], raw)
    if method == "GET" and len(parts) == 3 and parts[0].startswith("organization-v3-") and parts[2] == "timestamp.json":
        app = find("applications", id=parts[0].removeprefix("organization-v3-"))
        if app is None:
            raise Refusal(404, 1404, "Unknown application")
        return {"app_id": app["id"], "timestamp": app.get("updated_at")}

    require_session(headers)
    if method == "GET" and parts == ["cdn", "signature"]:
        return {"signature": sign(query.get("path", [""])[0])}
    if method == "GET" and parts == ["applications"]:
        limit, offset = int(query.get("limit", ["10"])[0]), int(query.get("offset", ["0"])[0])
        org_id, kind = query.get("organization_id", [None])[0], query.get("type", [None])[0]
        if find("organizations", id=org_id) is None:
            raise Refusal(404, 1404, "Unknown organization")
        apps = [a for a in DATA["applications"] if a["organization_id"] == org_id and kind in (None, a["type"])]
        return {"data": apps[offset:offset + limit]}
    if method == "GET" and len(parts) in (2, 4) and parts[0] == "applications":
        app = find("applications", id=parts[1])
        if app is None:
            raise Refusal(404, 1404, "Unknown application")
        if len(parts) == 2:
            return {"data": app}
        org = find("organizations", id=parts[3])
        if parts[2] != "organizations" or org is None or app["organization_id"] != org["id"]:
            raise Refusal(404, 1404, "Unknown organization")
        return {"data": {"id": org["id"], "name": org["name"], "image_url": org.get("image_url")}}
    if method == "GET" and len(parts) == 2 and parts[0] == "tours":
        tour = find("tours", tour_id=parts[1])
        if tour is None:
            raise Refusal(404, 1404, "Tour not found")
        return {"code": 1000, "data": {k: v for k, v in tour.items() if k != "list_steps"}}
    if method == "POST" and parts == ["tours", "list"]:
        if find("applications", id=body.get("application_id")) is None:
            raise Refusal(404, 1404, "Unknown application")
        return {"data": [listed(t) for t in DATA["tours"] if t["application_id"] == body["application_id"]]}
    if method == "GET" and len(parts) == 2 and parts[0] == "categories":
        category = find("categories", id=parts[1])
        if category is None:
            raise Refusal(404, 1404, "Unknown category")
        tours = [{"tour_id": t["tour_id"], "tour_title": t["tour_title"]}
                 for t in DATA["tours"] if t["tour_id"] in category.get("tour_ids", [])]
        return {"data": dict(category, tours=tours)}
    raise Refusal(404, 1404, "No such path")


class Handler(BaseHTTPRequestHandler):
    def handle_any(self, method):
        url = urlsplit(self.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        with LOCK:  # one whole line per request, even when requests come at once
            print(json.dumps({"method": method, "path": url.path, "query": url.query, "body": raw,
                              "headers": {k: v for k, v in self.headers.items() if k.lower().startswith(("x-", "authorization"))}}),
                  flush=True)
        if method == "GET" and url.path.startswith("/media/"):
            return self.media(url)
        try:
            status, reply = 200, route(method, [p for p in url.path.split("/") if p], parse_qs(url.query), self.headers, raw)
        except Refusal as refusal:
            status, reply = refusal.status, refusal.body
        except (ValueError, KeyError) as error:
            status, reply = 400, {"code": 1400, "message": [f"Bad request: {error}"]}
        self.send(status, "application/json", json.dumps(wire(reply, f"http://{self.headers.get('Host')}")).encode())

    def media(self, url):
        path = os.path.join(HERE, "media", os.path.basename(url.path))
        signature = "?" + url.query
        if signature not in (sign(url.path), sign("/media/")):
            return self.send(403, "application/json", b'{"code":1403,"message":["Bad CDN signature"]}')
        if not os.path.isfile(path):
            return self.send(404, "application/json", b'{"code":1404,"message":["No such file"]}')
        kinds = {".png": "image/png", ".wav": "audio/wav", ".pdf": "application/pdf"}
        with open(path, "rb") as f:
            self.send(200, kinds.get(os.path.splitext(path)[1], "application/octet-stream"), f.read())

    def send(self, status, kind, data):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Stub of the library's REST server")
    parser.add_argument("data", nargs="?", default=os.path.join(HERE, "data.json"))
    parser.add_argument("--port", type=int, default=8089)
    args = parser.parse_args()
    with open(args.data) as f:
        DATA = json.load(f)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(json.dumps({"listening": args.port, "data": os.path.basename(args.data), "at": time.time()}), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        sys.exit(0)
