#!/usr/bin/env python3
"""Stand-in for a Jellyfin media server, for trying and testing GrattlerFlix where no real one runs.

Answers the requests that the Jellyfin Kotlin SDK 1.6.5 sends for the app's calls, in Jellyfin's
JSON with PascalCase names, computed from a library file (stubs/library.json) and from state kept
in memory: the access tokens it issued, each user's favourites and playback positions.

    python3 stubs/jellyfin_server.py [--port 8096] [--library stubs/library.json]

With --port 0 it takes a free port. It prints "listening on <port>" once it accepts requests,
then a line for each playback report: its path, the item id and "paused" or "playing".
Python 3 standard library only.
"""
import argparse
import json
import mimetypes
import os
import re
import secrets
import struct
import threading
import unicodedata
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


class Library:
    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            data = json.load(f)
        self.folder = os.path.dirname(os.path.abspath(path))
        self.server_id = data["serverId"]
        self.users = {u["id"]: u for u in data["users"]}
        self.items = {}
        for movie in data["movies"]:
            self.items[movie["id"]] = dict(movie, type="Movie")
        for series in data["series"]:
            self.items[series["id"]] = dict(series, type="Series")
            for season in series["seasons"]:
                self.items[season["id"]] = dict(season, type="Season", parent=series["id"],
                                                seriesId=series["id"], seriesName=series["name"])
                for episode in season["episodes"]:
                    self.items[episode["id"]] = dict(
                        episode, type="Episode", parent=season["id"], seasonId=season["id"],
                        seriesId=series["id"], seriesName=series["name"],
                        parentIndexNumber=season.get("indexNumber"))
        self.lock = threading.Lock()
        self.tokens = {}
        self.favorites = {uid: set(u.get("favorites", [])) for uid, u in self.users.items()}
        self.positions = {uid: dict(u.get("positions", {})) for uid, u in self.users.items()}
        self.last_played = {}

    def user_dto(self, user):
        return {"Id": user["id"], "Name": user["name"], "ServerId": self.server_id,
                "HasPassword": True, "HasConfiguredPassword": True,
                "HasConfiguredEasyPassword": False}

    def user_data(self, uid, item_id):
        return {"PlaybackPositionTicks": self.positions[uid].get(item_id, 0), "PlayCount": 0,
                "IsFavorite": item_id in self.favorites[uid], "Played": False,
                "Key": item_id, "ItemId": item_id}

    def item_dto(self, uid, item):
        dto = {"Id": item["id"], "Name": item["name"], "ServerId": self.server_id,
               "Type": item["type"],
               "MediaType": "Video" if item["type"] in ("Movie", "Episode") else "Unknown",
               "IsFolder": item["type"] in ("Series", "Season"),
               "ImageTags": {t: item["id"][:8] for t in item.get("images", []) if t != "Backdrop"},
               "BackdropImageTags": [item["id"][:8]] if "Backdrop" in item.get("images", []) else [],
               "UserData": self.user_data(uid, item["id"])}
        for key in ("overview", "productionYear", "runTimeTicks", "officialRating", "genres",
                    "indexNumber", "parentIndexNumber", "seriesId", "seriesName", "seasonId"):
            if key in item:
                dto[key[0].upper() + key[1:]] = item[key]
        if "parent" in item:
            dto["ParentId"] = item["parent"]
        return dto

    def descendants(self, parent_id):
        children = [i for i in self.items.values() if i.get("parent") == parent_id]
        return children + [d for c in children for d in self.descendants(c["id"])]


def list_param(query, name):
    # The SDK sends a list as one comma-separated value; repeated keys are taken too.
    values = []
    for value in query.get(name, []):
        values += [v for v in value.split(",") if v]
    return values


def sort_name(name):
    # Like Jellyfin's sort names: accents folded, case ignored, so "Élan" sorts under E.
    folded = unicodedata.normalize("NFD", name)
    return "".join(c for c in folded if not unicodedata.combining(c)).lower()


def solid_png(item_id, image_type):
    # One colour per item (from its id); a backdrop is darker and landscape (48x27), others 24x36.
    seed = zlib.crc32(item_id.encode())
    shade = 0.6 if image_type == "Backdrop" else 1.0
    rgb = bytes(int((40 + (seed >> s & 0xFF) * 215 // 255) * shade) for s in (0, 8, 16))
    width, height = (48, 27) if image_type == "Backdrop" else (24, 36)
    raw = b"".join(b"\x00" + rgb * width for _ in range(height))

    def chunk(kind, body):
        return (struct.pack(">I", len(body)) + kind + body
                + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF))
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    library = None

    def log_message(self, fmt, *args):
        pass

    def send(self, status, body=None, content_type="application/json"):
        data = b"" if body is None else (
            body if isinstance(body, bytes) else json.dumps(body).encode("utf-8"))
        self.send_response(status)
        if data:
            self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}") if length else {}

    def current_user(self):
        header = self.headers.get("Authorization", "") + " " + self.headers.get("X-Emby-Authorization", "")
        match = re.search(r'Token="?([^",\s]+)"?', header)
        with self.library.lock:
            return self.library.tokens.get(match.group(1)) if match else None

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_DELETE(self):
        self.route("DELETE")

    def route(self, method):
        url = urlparse(self.path)
        path = url.path.rstrip("/")
        query = parse_qs(url.query)
        lib = self.library
        if method == "POST" and path.lower() == "/users/authenticatebyname":
            return self.authenticate()
        uid = self.current_user()
        if uid is None:
            return self.send(401, {"Message": "Unauthorized"})
        parts = path.split("/")[1:]

        if method == "GET" and path == "/Users/Me":
            return self.send(200, lib.user_dto(lib.users[uid]))
        if method == "GET" and path == "/Items":
            return self.send(200, self.query_items(uid, query))
        if method == "GET" and path == "/UserItems/Resume":
            with lib.lock:
                ids = [i for i, ticks in lib.positions[uid].items() if ticks > 0]
            ids.sort(key=lambda i: lib.last_played.get((uid, i), 0), reverse=True)
            items = self.filter_types([lib.items[i] for i in ids if i in lib.items], query)
            return self.send(200, self.page(uid, items, query))
        if method == "GET" and path == "/Items/Latest":
            items = self.filter_types(list(lib.items.values()), query)
            items.sort(key=lambda i: i.get("dateCreated", ""), reverse=True)
            limit = int(query.get("limit", ["20"])[0])
            return self.send(200, [lib.item_dto(uid, i) for i in items[:limit]])
        if parts[:1] == ["Items"] and len(parts) >= 2:
            item = lib.items.get(parts[1])
            if item is None:
                return self.send(404, {"Message": "Item not found"})
            if method == "GET" and len(parts) == 2:
                return self.send(200, lib.item_dto(uid, item))
            if method == "GET" and len(parts) >= 4 and parts[2] == "Images":
                if parts[3] not in item.get("images", []):
                    return self.send(404)
                return self.send(200, solid_png(item["id"], parts[3]), "image/png")
            if method == "GET" and len(parts) == 3 and parts[2] == "File":
                return self.send_file(item)
        if parts[:1] == ["UserItems"] and len(parts) == 3 and parts[2] == "UserData":
            if parts[1] not in lib.items:
                return self.send(404)
            return self.send(200, lib.user_data(uid, parts[1]))
        if parts[:1] == ["UserFavoriteItems"] and len(parts) == 2 and method in ("POST", "DELETE"):
            if parts[1] not in lib.items:
                return self.send(404)
            with lib.lock:
                if method == "POST":
                    lib.favorites[uid].add(parts[1])
                else:
                    lib.favorites[uid].discard(parts[1])
            return self.send(200, lib.user_data(uid, parts[1]))
        if method == "POST" and path in ("/Sessions/Playing", "/Sessions/Playing/Progress",
                                         "/Sessions/Playing/Stopped"):
            info = self.body()
            item_id = str(info.get("ItemId") or "")
            if item_id not in lib.items:
                return self.send(400, {"Message": "Unknown item"})
            with lib.lock:
                lib.positions[uid][item_id] = int(info.get("PositionTicks") or 0)
                lib.last_played[(uid, item_id)] = len(lib.last_played) + 1
            print(path, item_id, "paused" if info.get("IsPaused") else "playing", flush=True)
            return self.send(204)
        return self.send(404, {"Message": "Not found"})

    def authenticate(self):
        body = self.body()
        lib = self.library
        user = next((u for u in lib.users.values()
                     if u["name"].lower() == str(body.get("Username", "")).lower()
                     and u["password"] == body.get("Pw")), None)
        if user is None:
            return self.send(401, {"Message": "Invalid user name or password"})
        token = secrets.token_hex(16)
        with lib.lock:
            lib.tokens[token] = user["id"]
        return self.send(200, {"User": lib.user_dto(user), "AccessToken": token,
                               "ServerId": lib.server_id})

    def filter_types(self, items, query):
        types = set(list_param(query, "includeItemTypes"))
        return [i for i in items if not types or i["type"] in types]

    def query_items(self, uid, query):
        lib = self.library
        parent = query.get("parentId", [None])[0]
        recursive = query.get("recursive", ["false"])[0] == "true"
        if parent is None:
            items = list(lib.items.values())
        elif recursive:
            items = lib.descendants(parent)
        else:
            items = [i for i in lib.items.values() if i.get("parent") == parent]
        items = self.filter_types(items, query)
        if "isFavorite" in query:
            wanted = query["isFavorite"][0] == "true"
            items = [i for i in items if (i["id"] in lib.favorites[uid]) == wanted]
        keys = {"SortName": lambda i: sort_name(i["name"]),
                "DateCreated": lambda i: i.get("dateCreated", ""),
                "IndexNumber": lambda i: i.get("indexNumber") or 0}
        sort_by = [keys[s] for s in list_param(query, "sortBy") if s in keys]
        if sort_by:
            descending = list_param(query, "sortOrder")[:1] == ["Descending"]
            items.sort(key=lambda i: tuple(k(i) for k in sort_by), reverse=descending)
        return self.page(uid, items, query)

    def page(self, uid, items, query):
        start = int(query.get("startIndex", ["0"])[0])
        limit = query.get("limit", [None])[0]
        chosen = items[start:] if limit is None else items[start:start + int(limit)]
        return {"Items": [self.library.item_dto(uid, i) for i in chosen],
                "TotalRecordCount": len(items), "StartIndex": start}

    def send_file(self, item):
        if "file" not in item:
            return self.send(404, {"Message": "No media file"})
        with open(os.path.join(self.library.folder, item["file"]), "rb") as f:
            data = f.read()
        content_type = mimetypes.guess_type(item["file"])[0] or "application/octet-stream"
        match = re.match(r"bytes=(\d+)-(\d*)", self.headers.get("Range", ""))
        if not match:
            return self.send(200, data, content_type)
        start = int(match.group(1))
        end = int(match.group(2)) if match.group(2) else len(data) - 1
        part = data[start:end + 1]
        self.send_response(206)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Range", f"bytes {start}-{start + len(part) - 1}/{len(data)}")
        self.send_header("Content-Length", str(len(part)))
        self.end_headers()
        self.wfile.write(part)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8096)
    parser.add_argument("--library", default=os.path.join(os.path.dirname(__file__), "library.json"))
    args = parser.parse_args()
    Handler.library = Library(args.library)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print(f"listening on {server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
