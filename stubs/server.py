#!/usr/bin/env python3
"""Stand-in for the taxi service's web server, which can't be had here.

A small working replacement with only what the app calls: the REST API under /api/v1/ and the
pages access.php, waiting.php and login.php. Python 3, standard library only; all state is kept
in memory. Start: python3 stubs/server.py [port]  (8080 by default, on localhost).
"""
import html
import json
import math
import secrets
import sys
import threading
import time
from datetime import date
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

# Test logins: identifier -> (password, name, license plate).
DRIVERS = {
    "kovacs": ("taxi123", "Kovács János", "ABC-123"),
    "nagy": ("taxi456", "Nagy Éva", "KLM-456"),
}
BASE_FEE, PER_KM, PER_WAIT_MINUTE = 1100, 440, 110  # Taxameter tariff, Ft
FIXED_PRICE = 6000  # Fix díj rides, Ft
DRIVER_STATUSES = ("Szabad", "Szüneten", "Nem elérhető")
TERMINAL = ("Kész", "Elutasítva", "Lejárt", "Lemondva")

lock = threading.Lock()
tokens = {}  # Bearer token -> identifier
drivers = {i: {"status": "Nem elérhető", "pos": None} for i in DRIVERS}
orders = []  # dicts, id = index + 1


def check_login(form):
    """The driver's (password, name, plate) when identifier and password match, else None."""
    d = DRIVERS.get(str(form.get("identifier", "")))
    return d if d and d[0] == form.get("password") else None


def distance_m(a, b):
    (lat1, lng1), (lat2, lng2) = [(math.radians(x), math.radians(y)) for x, y in (a, b)]
    h = math.sin((lat2 - lat1) / 2) ** 2 + math.cos(lat1) * math.cos(lat2) * math.sin((lng2 - lng1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(h))


def waiting_seconds(o):
    if not o["arrived_at"]:
        return 0
    return int((o["started_at"] or time.time()) - o["arrived_at"])


def amount(o):
    if o["mode"] != "Taxameter":
        return o["fixed_price"]
    return round(BASE_FEE + o["meter_distance_m"] / 1000 * PER_KM + waiting_seconds(o) / 60 * PER_WAIT_MINUTE)


def order_json(o):
    keys = ("id", "status", "origin_address", "destination_address", "passenger_name", "phone", "mode", "fixed_price")
    j = {k: o[k] for k in keys}
    j.update(meter_amount=amount(o), meter_distance_m=round(o["meter_distance_m"]), meter_waiting_seconds=waiting_seconds(o))
    return j


def active_order(ident):
    return next((o for o in orders if o["driver"] == ident and o["status"] not in TERMINAL), None)


def driver_state(ident):
    done = [o for o in orders if o["driver"] == ident and o["status"] == "Kész" and o["done_on"] == date.today()]
    active = active_order(ident)
    pending = [o for o in orders if o["status"] == "Függőben" and o["driver"] is None and ident not in o["skipped"]]
    return 200, {
        "ok": True,
        "driver": {"status": drivers[ident]["status"], "name": DRIVERS[ident][1]},
        "today": {"rides": len(done), "revenue": sum(amount(o) for o in done)},
        "active_order": order_json(active) if active else None,
        "pending_orders": [order_json(o) for o in pending],
    }


# action -> (statuses it starts from, status it leaves)
STEPS = {"arrived": (("Elfogadva", "Úton címhez"), "Megérkezett"), "start": (("Megérkezett",), "Folyamatban"),
         "complete": (("Folyamatban",), "Kész")}


def mobile_action(ident, body):
    action = body.get("action")
    if action == "status":
        if body.get("status") not in DRIVER_STATUSES:
            return 400, {"ok": False, "error": "Ismeretlen állapot."}
        drivers[ident]["status"] = body["status"]
        return 200, {"ok": True}
    if action not in ("accept", "skip", *STEPS):
        return 400, {"ok": False, "error": "Ismeretlen művelet."}
    oid = body.get("order_id")
    o = orders[oid - 1] if isinstance(oid, int) and 0 < oid <= len(orders) else None
    if o is None:
        return 404, {"ok": False, "error": "Nincs ilyen fuvar."}
    if action in ("accept", "skip"):
        if o["status"] != "Függőben" or o["driver"] is not None:
            return 409, {"ok": False, "error": "A fuvar már nem vállalható."}
        if action == "skip":
            o["skipped"].add(ident)
        elif active_order(ident):
            return 409, {"ok": False, "error": "Már van aktív fuvarod."}
        else:
            o.update(status="Elfogadva", driver=ident, eta=body.get("eta"))
        return 200, {"ok": True}
    starts, status = STEPS[action]
    if o["driver"] != ident or o["status"] not in starts:
        return 409, {"ok": False, "error": "Ez a művelet most nem végezhető el a fuvaron."}
    o["status"] = status
    if action == "arrived":
        o["arrived_at"] = time.time()
    elif action == "start":
        o["started_at"], o["last_pos"] = time.time(), drivers[ident]["pos"]
    else:
        o["done_on"] = date.today()
    return 200, {"ok": True}


def location(ident, body):
    try:
        pos = (float(body["lat"]), float(body["lng"]))
    except (KeyError, TypeError, ValueError):
        return 400, {"ok": False, "error": "Hiányzó vagy hibás koordináta."}
    drivers[ident]["pos"] = pos
    o = active_order(ident)
    if o and o["status"] == "Folyamatban" and o["mode"] == "Taxameter":
        if o["last_pos"]:
            o["meter_distance_m"] += distance_m(o["last_pos"], pos)
        o["last_pos"] = pos
    return 200, {"ok": True}


def create_order(form):
    fixed = form.get("mode") == "Fix díj"
    o = {"id": len(orders) + 1, "token": secrets.token_urlsafe(12), "status": "Függőben", "driver": None,
         "passenger_name": form.get("name", ""), "phone": form.get("phone", ""),
         "origin_address": form.get("from", ""), "destination_address": form.get("to", ""),
         "mode": "Fix díj" if fixed else "Taxameter", "fixed_price": FIXED_PRICE if fixed else 0,
         "meter_distance_m": 0.0, "arrived_at": None, "started_at": None, "last_pos": None,
         "done_on": None, "eta": None, "skipped": set()}
    orders.append(o)
    return o


def page(title, body):
    return f'<!doctype html><html lang="hu"><head><meta charset="utf-8"><title>{title}</title></head><body><h1>{title}</h1>{body}</body></html>'


ACCESS_FORM = page("Taxirendelés", """<form method="post">
<p><label>Név <input name="name" required></label></p>
<p><label>Telefonszám <input name="phone" required></label></p>
<p><label>Honnan <input name="from" required></label></p>
<p><label>Hová <input name="to" required></label></p>
<p><label><input type="radio" name="mode" value="Taxameter" checked> Taxaméter</label>
<label><input type="radio" name="mode" value="Fix díj"> Fix díj</label></p>
<p><button>Rendelés</button></p></form>""")
LOGIN_FORM = """<form method="post"><p><label>Azonosító <input name="identifier"></label></p>
<p><label>Jelszó <input type="password" name="password"></label></p><p><button>Belépés</button></p></form>"""


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, kind="application/json", headers=()):
        data = (json.dumps(body, ensure_ascii=False) if kind == "application/json" else body).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        for h in headers:
            self.send_header(*h)
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        if "json" in (self.headers.get("Content-Type") or ""):
            try:
                j = json.loads(raw or "{}")
                return j if isinstance(j, dict) else {}
            except ValueError:
                return {}
        return {k: v[0] for k, v in parse_qs(raw).items()}

    def driver(self):
        auth = self.headers.get("Authorization") or ""
        return tokens.get(auth[7:]) if auth.startswith("Bearer ") else None

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        with lock:
            if url.path == "/api/v1/driver_state.php":
                ident = self.driver()
                return self.send(*driver_state(ident)) if ident else self.send(401, {"ok": False, "error": "Érvénytelen token."})
            o = next((o for o in orders if o["token"] == query.get("t")), None)
            if url.path == "/api/v1/public_order.php":
                if not o:
                    return self.send(404, {"ok": False, "error": "Nincs ilyen fuvar."})
                name, plate = DRIVERS[o["driver"]][1:] if o["driver"] else ("", "")
                return self.send(200, {"ok": True, "status": o["status"], "driver_name": name,
                                       "license_plate": plate, "terminal": o["status"] in TERMINAL})
            if url.path == "/waiting.php":
                if not o:
                    return self.send(404, page("Nincs ilyen fuvar", ""), "text/html")
                who = "még nincs sofőr" if not o["driver"] else "%s (%s)" % DRIVERS[o["driver"]][1:]
                return self.send(200, page("Fuvarod állapota", f"<p>Állapot: <b>{html.escape(o['status'])}</b></p>"
                                           f"<p>Sofőr: {html.escape(who)}</p><p><a href=\"{html.escape(self.path)}\">Frissítés</a></p>"), "text/html")
        if url.path == "/access.php":
            return self.send(200, ACCESS_FORM, "text/html")
        if url.path == "/login.php":
            return self.send(200, page("Sofőr belépés", LOGIN_FORM), "text/html")
        self.send(404, {"ok": False, "error": "Nem található."})

    def do_POST(self):
        path, body = urlparse(self.path).path, self.body()
        with lock:
            if path == "/api/v1/mobile_login.php":
                d = check_login(body)
                if not d:
                    return self.send(401, {"ok": False, "error": "Hibás azonosító vagy jelszó."})
                token = secrets.token_hex(16)
                tokens[token] = body["identifier"]
                return self.send(200, {"ok": True, "token": token, "driver": {"name": d[1], "license_plate": d[2]}})
            if path in ("/api/v1/mobile_action.php", "/api/v1/location.php"):
                ident = self.driver()
                if not ident:
                    return self.send(401, {"ok": False, "error": "Érvénytelen token."})
                return self.send(*(mobile_action if path.endswith("action.php") else location)(ident, body))
            if path == "/access.php":
                if not all(body.get(k, "").strip() for k in ("name", "phone", "from", "to")):
                    return self.send(400, page("Taxirendelés", "<p>Minden mező kitöltése kötelező.</p>"), "text/html")
                o = create_order(body)
                return self.send(303, "", "text/html", [("Location", "/waiting.php?t=" + o["token"])])
        if path == "/login.php":
            d = check_login(body)
            ok = d is not None
            text = f"<p>Üdv, {html.escape(d[1])}!</p>" if ok else "<p>Hibás azonosító vagy jelszó.</p>" + LOGIN_FORM
            return self.send(200 if ok else 401, page("Sofőr belépés", text), "text/html")
        self.send(404, {"ok": False, "error": "Nem található."})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print(f"Stand-in server on http://localhost:{port}")
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
