#!/usr/bin/env python3
"""Stand-in for the COTEL backend (the API of data/api/ApiService.kt) and for the Xtream player
API (traffic/XtreamApi.kt, ott/OttApi.kt). It is not the real servers: it answers from the small
JSON files in its data folder, which it reads on every request.

    python3 stubs/backend/server.py [--port N] [--data DIR]

Prints one line "PORT <n>" on stdout when it listens on 127.0.0.1, then serves until killed.
"""
import argparse
import json
import os
import re
import secrets
import sqlite3
import threading
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
LOCK = threading.Lock()  # one writer at a time for subscribers.json and guia.db


def path_of(name):
    return os.path.join(DATA, name)


def load(name, default=None):
    try:
        with open(path_of(name), encoding="utf-8") as f:
            return json.load(f)
    except FileNotFoundError:
        return default


def save(name, value):
    tmp = path_of(name + ".tmp")
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(value, f, ensure_ascii=False, indent=2)
        f.write("\n")
    os.replace(tmp, path_of(name))


def find(subscribers, telefono):
    return next((s for s in subscribers["suscriptores"] if s["telefono"] == telefono), None)


def build_phonebook():
    """Writes guia.db (table contactos) from phonebook.json; returns (metadata file, path)."""
    book = load("phonebook.json")
    tmp, db = path_of("guia.db.tmp"), path_of("guia.db")
    if os.path.exists(tmp):
        os.remove(tmp)
    con = sqlite3.connect(tmp)
    con.execute("CREATE TABLE contactos (id INTEGER PRIMARY KEY, nombre TEXT, direccion TEXT, telefono TEXT)")
    con.executemany(
        "INSERT INTO contactos (id, nombre, direccion, telefono) VALUES (?, ?, ?, ?)",
        [(c["id"], c["nombre"], c["direccion"], c["telefono"]) for c in book["contactos"]],
    )
    con.commit()
    con.close()
    os.replace(tmp, db)
    return book, db


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def base_url(self):
        return "http://127.0.0.1:%d" % self.server.server_address[1]

    def send(self, code, body, ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_file(self, path, ctype):
        with open(path, "rb") as f:
            self.send(200, f.read(), ctype)

    def not_found(self):
        self.send(404, {"error": "No encontrado"})

    # ---------- COTEL API ----------

    def settings(self, s, estado):
        content = dict(s.get("content") or {})
        if not content.get("host"):
            content["host"] = self.base_url()
        return {
            "estado": estado,
            "telefono": s["telefono"],
            "display_name": s.get("display_name"),
            "usuario_sip": s.get("usuario_sip"),
            "password_sip": s.get("password_sip"),
            "servidor": s.get("servidor"),
            "features": s.get("features"),
            "content": content,
            "device": s.get("device"),
        }

    def login(self, req):
        telefono = req.get("telefono", "")
        with LOCK:
            subscribers = load("subscribers.json")
            s = find(subscribers, telefono)
            if s is None:
                # Unknown number: recorded as a pending request, ready to approve by its estado.
                s = dict(telefono=telefono, estado="pendiente", display_name=telefono,
                         usuario_sip=telefono, password_sip=secrets.token_hex(4),
                         **subscribers.get("plantilla", {}),
                         solicitud=dict(req, fecha=datetime.now().isoformat(timespec="seconds")))
                subscribers["suscriptores"].append(s)
                save("subscribers.json", subscribers)
            elif s["estado"] == "aprobado":
                s["device_id"] = req.get("device_id", "")
                save("subscribers.json", subscribers)
        if s["estado"] == "aprobado":
            self.send(200, self.settings(s, "aprobado"))
        else:
            self.send(200, {"estado": s["estado"], "telefono": telefono})

    def sync(self, req):
        telefono = req.get("telefono", "")
        s = find(load("subscribers.json"), telefono)
        if s is None:
            self.send(200, {"estado": "no_registrado", "telefono": telefono})
        elif s["estado"] == "aprobado":
            self.send(200, self.settings(s, "sincronizado"))
        else:
            self.send(200, {"estado": s["estado"], "telefono": telefono})

    def logout(self, req):
        with LOCK:
            subscribers = load("subscribers.json")
            s = find(subscribers, req.get("telefono", ""))
            if s is None or not s.get("device_id") or s.get("device_id") != req.get("device_id"):
                self.send(200, {"status": "error", "message": "El número no está vinculado a este equipo"})
                return
            del s["device_id"]
            save("subscribers.json", subscribers)
        self.send(200, {"status": "success", "message": "Sesión cerrada"})

    def phonebook(self, part):
        with LOCK:
            book, db = build_phonebook()
            if part == "download":
                self.send_file(db, "application/octet-stream")
                return
            con = sqlite3.connect(db)
            records = con.execute("SELECT COUNT(*) FROM contactos").fetchone()[0]
            con.close()
        self.send(200, {"version": book["version"], "records": records, "generated_at": book["generated_at"]})

    def release_apk(self):
        release = load("release.json") or {}
        apk = release.get("apk")
        if apk and os.path.isfile(path_of(apk)):
            return release, apk
        return release, None

    def app_version(self):
        release, apk = self.release_apk()
        if apk is None:
            self.send(200, {"available": False})
            return
        self.send(200, {
            "available": True,
            "version_code": release["version_code"],
            "version_name": release["version_name"],
            "notes": release.get("notes", ""),
            "download_url": "%s/apk/%s" % (self.base_url(), apk),
        })

    # ---------- Xtream player API ----------

    def authorized(self, username, password):
        return bool(username) and any(
            s["estado"] == "aprobado"
            and (s.get("content") or {}).get("username") == username
            and (s.get("content") or {}).get("password") == password
            for s in load("subscribers.json")["suscriptores"]
        )

    def player_api(self, query):
        q = {k: v[0] for k, v in parse_qs(query).items()}
        if not self.authorized(q.get("username"), q.get("password")):
            self.send(401, {"user_info": {"auth": 0}})
            return
        xtream = load("xtream.json")
        action = q.get("action")
        if action in ("get_live_categories", "get_vod_categories", "get_series_categories"):
            self.send(200, xtream[action[4:]])
        elif action == "get_live_streams":
            streams = xtream["live_streams"]
            if q.get("category_id"):
                streams = [s for s in streams if str(s["category_id"]) == q["category_id"]]
            self.send(200, streams)
        else:
            self.send(400, {"error": "Acción desconocida"})

    def live(self, username, password, stream_id):
        xtream = load("xtream.json")
        known = any(str(s["stream_id"]) == stream_id for s in xtream["live_streams"])
        if not self.authorized(username, password) or not known:
            self.not_found()
            return
        self.send_file(path_of(xtream["media"]), "video/mp2t")

    # ---------- routing ----------

    def do_GET(self):
        url = urlparse(self.path)
        path = url.path
        live = re.fullmatch(r"/live/([^/]+)/([^/]+)/(\d+)(?:\.\w+)?", path)
        if path in ("/phonebook/metadata", "/phonebook/download"):
            self.phonebook(path.rsplit("/", 1)[1])
        elif path == "/api/app-version":
            self.app_version()
        elif path.startswith("/apk/"):
            release, apk = self.release_apk()
            if apk is not None and path == "/apk/" + apk:
                self.send_file(path_of(apk), "application/vnd.android.package-archive")
            else:
                self.not_found()
        elif path == "/player_api.php":
            self.player_api(url.query)
        elif live:
            self.live(*live.groups())
        else:
            self.not_found()

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        req = json.loads(self.rfile.read(length) or b"{}")
        routes = {"/login": self.login, "/api/sync": self.sync, "/api/logout": self.logout}
        route = routes.get(urlparse(self.path).path)
        if route is None:
            self.not_found()
        else:
            route(req)


def main():
    global DATA
    parser = argparse.ArgumentParser(description="Stand-in for the COTEL backend and the Xtream API")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--data", default=DATA)
    args = parser.parse_args()
    DATA = os.path.abspath(args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("PORT %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
