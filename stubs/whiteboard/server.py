#!/usr/bin/env python3
"""Stands in for the shared whiteboard server that WebSocketManager connects to (ws://<server>:8080).

A hand-written WebSocket server (RFC 6455 handshake and frames), Python 3 stdlib only. It keeps the
strokes that clients send ("start" with x, y, colour and size, then "move" points, "end"), empties
the board on "clear", and passes each message on to the other connected clients.
A plain HTTP `GET /status` on the same port answers the board as JSON:
{"clients": <connected count>, "strokes": [{"color": "#RRGGBB", "size": 8, "points": [[x, y], ...]}]}.
Each message but "move" is also logged on stdout.

Usage: python3 server.py [port]   (port 8080 by default; listens on 127.0.0.1)
"""
import base64
import hashlib
import json
import socketserver
import struct
import sys
import threading

GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
lock = threading.Lock()
clients = set()
strokes = []


def log(text):
    print(text, flush=True)


def frame(opcode, payload):
    n = len(payload)
    if n < 126:
        head = struct.pack("!BB", 0x80 | opcode, n)
    elif n < 65536:
        head = struct.pack("!BBH", 0x80 | opcode, 126, n)
    else:
        head = struct.pack("!BBQ", 0x80 | opcode, 127, n)
    return head + payload


class Client(socketserver.StreamRequestHandler):
    def handle(self):
        request = self.rfile.readline().decode("latin-1").split()
        headers = {}
        while True:
            line = self.rfile.readline().decode("latin-1").strip()
            if not line:
                break
            name, _, value = line.partition(":")
            headers[name.strip().lower()] = value.strip()
        if "websocket" not in headers.get("upgrade", "").lower() or "sec-websocket-key" not in headers:
            return self.http(request)
        accept = base64.b64encode(hashlib.sha1((headers["sec-websocket-key"] + GUID).encode()).digest()).decode()
        self.wfile.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                          "Sec-WebSocket-Accept: %s\r\n\r\n" % accept).encode())
        self.send_lock = threading.Lock()
        self.stroke = None
        with lock:
            clients.add(self)
        log("OPEN %s:%d clients=%d" % (self.client_address + (len(clients),)))
        try:
            self.read_messages()
        except OSError:
            pass
        finally:
            with lock:
                clients.discard(self)
            log("CLOSE %s:%d clients=%d" % (self.client_address + (len(clients),)))

    def http(self, request):
        if not request:
            return  # a bare connect (a port probe)
        if request[0] == "GET" and request[1].split("?")[0] == "/status":
            with lock:
                body = json.dumps({"clients": len(clients), "strokes": strokes}).encode()
            status = "200 OK"
        else:
            body, status = b'{"error": "not found"}', "404 Not Found"
        self.wfile.write(("HTTP/1.1 %s\r\nContent-Type: application/json\r\nContent-Length: %d\r\n"
                          "Connection: close\r\n\r\n" % (status, len(body))).encode() + body)

    def read_frame(self):
        head = self.rfile.read(2)
        if len(head) < 2:
            return None
        n = head[1] & 0x7F
        if n == 126:
            n, = struct.unpack("!H", self.rfile.read(2))
        elif n == 127:
            n, = struct.unpack("!Q", self.rfile.read(8))
        mask = self.rfile.read(4) if head[1] & 0x80 else b""
        data = self.rfile.read(n)
        if mask:
            data = bytes(b ^ mask[i % 4] for i, b in enumerate(data))
        return head[0] & 0x80, head[0] & 0x0F, data

    def read_messages(self):
        kind, message = 0, b""
        while True:
            got = self.read_frame()
            if got is None:
                return
            fin, opcode, data = got
            if opcode == 0x8:  # close: answer with the same code, then end
                self.send(0x8, data[:2])
                return
            if opcode == 0x9:  # ping
                self.send(0xA, data)
                continue
            if opcode == 0xA:  # pong
                continue
            if opcode:  # text (1) or binary (2); 0 continues a fragmented message
                kind, message = opcode, data
            else:
                message += data
            if fin:
                self.on_message(kind, message)

    def on_message(self, kind, message):
        if kind == 0x1:
            try:
                msg = json.loads(message.decode("utf-8"))
            except ValueError:
                msg = None
            self.apply(msg if isinstance(msg, dict) else {})
        with lock:
            others = [c for c in clients if c is not self]
        for other in others:
            other.send(kind, message)

    def apply(self, msg):
        kind = msg.get("type")
        with lock:
            if kind == "start":
                self.stroke = {"color": msg.get("color"), "size": msg.get("size"),
                               "points": [[msg.get("x"), msg.get("y")]]}
                strokes.append(self.stroke)
            elif kind == "move" and self.stroke is not None:
                self.stroke["points"].append([msg.get("x"), msg.get("y")])
            elif kind == "end":
                self.stroke = None
            elif kind == "clear":
                strokes.clear()
                for c in clients:
                    c.stroke = None
            count = len(strokes)
        if kind != "move":
            log("MESSAGE from=%s:%d type=%s color=%s size=%s strokes=%d"
                % (self.client_address + (kind, msg.get("color"), msg.get("size"), count)))

    def send(self, opcode, payload):
        try:
            with self.send_lock:
                self.wfile.write(frame(opcode, payload))
        except OSError:
            pass


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    with Server(("127.0.0.1", port), Client) as server:
        log("Whiteboard stand-in listening on ws://127.0.0.1:%d (GET /status for the board)" % port)
        server.serve_forever()
