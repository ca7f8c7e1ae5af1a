"""Stand-in for the public IPSW firmware service (api.ipsw.me v4) that IpswActivity's
RetrofitClient reads, plus the address of IpswActivity's explanation video.

Serves, from data.json beside this file:
  GET /v4/devices                          -> [{name, identifier}]
  GET /v4/device/{identifier}?type=ipsw    -> {name, identifier, firmwares: [firmware...]}
  GET /v4/ipsw/{identifier}/{buildid}      -> firmware
  GET /video/explain.mp4                   -> the placeholder clip explain.mp4 (Range requests too)
A firmware has identifier, version, buildid, signed, releasedate, uploaddate, filesize, url,
md5sum, sha1sum; its url is built from the request's Host and the firmware's file name.
Unknown devices or builds answer 404. Python 3 standard library only.

Run: python3 server.py [port]   (default 8001, listens on 127.0.0.1)
"""
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA_FILE = os.path.join(HERE, "data.json")
VIDEO_FILE = os.path.join(HERE, "explain.mp4")


def load_devices():
    with open(DATA_FILE, encoding="utf-8") as f:
        return json.load(f)["devices"]


def find_device(identifier):
    for device in load_devices():
        if device["identifier"].lower() == identifier.lower():
            return device
    return None


def firmware_json(device, fw, host):
    return {
        "identifier": device["identifier"],
        "version": fw["version"],
        "buildid": fw["buildid"],
        "signed": fw["signed"],
        "releasedate": fw.get("releasedate"),
        "uploaddate": fw.get("uploaddate"),
        "filesize": fw.get("filesize"),
        "url": "http://%s/firmware/%s" % (host, fw["file"]) if fw.get("file") else None,
        "md5sum": fw.get("md5sum"),
        "sha1sum": fw.get("sha1sum"),
    }


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send_json(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        parts = urlsplit(self.path)
        path = parts.path.rstrip("/")
        query = parse_qs(parts.query)
        host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]

        if path == "/v4/devices":
            return self.send_json(200, [{"name": d["name"], "identifier": d["identifier"]}
                                        for d in load_devices()])

        m = re.fullmatch(r"/v4/device/([^/]+)", path)
        if m:
            device = find_device(unquote(m.group(1)))
            if device is None:
                return self.send_json(404, {"message": "device not found"})
            kind = query.get("type", ["ipsw"])[0]
            firmwares = device["firmwares"] if kind == "ipsw" else []
            return self.send_json(200, {
                "name": device["name"],
                "identifier": device["identifier"],
                "firmwares": [firmware_json(device, fw, host) for fw in firmwares],
            })

        m = re.fullmatch(r"/v4/ipsw/([^/]+)/([^/]+)", path)
        if m:
            device = find_device(unquote(m.group(1)))
            build = unquote(m.group(2))
            fw = next((f for f in device["firmwares"] if f["buildid"].lower() == build.lower()), None) \
                if device else None
            if fw is None:
                return self.send_json(404, {"message": "firmware not found"})
            return self.send_json(200, firmware_json(device, fw, host))

        if path == "/video/explain.mp4":
            return self.send_video()

        self.send_json(404, {"message": "not found"})

    def send_video(self):
        with open(VIDEO_FILE, "rb") as f:
            data = f.read()
        start, end = 0, len(data) - 1
        status = 200
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "").strip())
        if m and (m.group(1) or m.group(2)):
            if m.group(1):
                start = int(m.group(1))
                if m.group(2):
                    end = min(int(m.group(2)), end)
            else:
                start = max(0, len(data) - int(m.group(2)))
            if start > end:
                self.send_response(416)
                self.send_header("Content-Range", "bytes */%d" % len(data))
                self.send_header("Content-Length", "0")
                self.end_headers()
                return
            status = 206
        body = data[start:end + 1]
        self.send_response(status)
        self.send_header("Content-Type", "video/mp4")
        self.send_header("Accept-Ranges", "bytes")
        if status == 206:
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, len(data)))
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        sys.stdout.write("%s\n" % (fmt % args))


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8001
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("IPSW stand-in on 127.0.0.1:%d" % port)
    server.serve_forever()


if __name__ == "__main__":
    main()
