#!/usr/bin/env python3
"""Stand-in for the dictionary archive host (Python 3 standard library only).

Builds enth.zip, holding the SQLite dictionaries enth.dict and then.dict made from the sample
word list words.txt beside this file, and serves it over HTTP on 127.0.0.1 with its
Content-Length. Any other path gets 404.

    python3 stubs/dict_server.py [--port 18765]
"""
import argparse
import http.server
import io
import os
import sqlite3
import tempfile
import zipfile

HERE = os.path.dirname(os.path.abspath(__file__))


def build_dict(path, rows):
    db = sqlite3.connect(path)
    db.execute("CREATE TABLE tb_dictionary (id INTEGER PRIMARY KEY, word TEXT, content BLOB)")
    # The app closes each entry with </font></body></html>.
    db.executemany("INSERT INTO tb_dictionary (id, word, content) VALUES (?, ?, ?)",
                   [(i, w, ("<body><font><b>%s</b><br/>%s" % (w, m)).encode("utf-8"))
                    for i, w, m in rows])
    db.execute("PRAGMA user_version = 1")
    db.commit()
    db.close()


def build_archive():
    rows = {"enth": [], "then": []}
    with open(os.path.join(HERE, "words.txt"), encoding="utf-8") as f:
        lines = [l.rstrip("\n").split("\t") for l in f if l.strip() and not l.startswith("#")]
    for i, (name, word, meaning) in enumerate(lines, 1):
        rows[name].append((i, word, meaning))
    out = io.BytesIO()
    with tempfile.TemporaryDirectory() as tmp, zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as z:
        for name in ("enth", "then"):
            path = os.path.join(tmp, name + ".dict")
            build_dict(path, rows[name])
            z.write(path, name + ".dict")
    return out.getvalue()


class Handler(http.server.BaseHTTPRequestHandler):
    archive = b""

    def do_GET(self):
        if self.path != "/enth.zip":
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", "application/zip")
        self.send_header("Content-Length", str(len(self.archive)))
        self.end_headers()
        self.wfile.write(self.archive)


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=18765)
    Handler.archive = build_archive()
    server = http.server.ThreadingHTTPServer(("127.0.0.1", parser.parse_args().port), Handler)
    print("serving enth.zip on port %d" % server.server_port, flush=True)
    server.serve_forever()
