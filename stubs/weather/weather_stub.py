#!/usr/bin/env python3
"""Local stand-in for the hosted weather service that network/WebSearchSystem.kt asks for the
weather (its city lookup and "weather now" GETs), for runs and tests without the real service.
Python 3 standard library only.

    python3 stubs/weather/weather_stub.py PORT --cert cert.pem --key key.pem

Listens on 127.0.0.1:PORT (0 picks a free port) over HTTPS with the given PEM certificate and key
(without them, plain HTTP) and prints "listening on <url>" once ready. It answers, whatever comes
before these paths:
- GET .../v2/city/lookup?location=NAME -> {"code": "200", "location": [{"id", "name", ...}]},
  the id computed from NAME;
- GET .../v7/weather/now?location=ID -> {"code": "200", "now": {"temp", "feelsLike", "text",
  "humidity", "windSpeed", "windDir", ...}}, the values computed from ID;
- a missing location gets {"code": "400"}, any other path 404.

The app reaches it through its own weather setting: a value containing "qweatherapi.com" is used as
the host of both requests over https, so `127.0.0.1:PORT/qweatherapi.com` sends them here (the
client has to trust the certificate given above).
"""
import json
import ssl
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

CONDITIONS = ["晴", "多云", "阴", "小雨", "中雨", "雷阵雨", "小雪", "雾"]
WIND_DIRS = ["北风", "东北风", "东风", "东南风", "南风", "西南风", "西风", "西北风"]


def city_id(name):
    return "10%07d" % (zlib.crc32(name.encode("utf-8")) % 10_000_000)


def weather_now(location_id):
    seed = zlib.crc32(location_id.encode("utf-8"))
    temp = seed % 36 - 5
    return {
        "obsTime": "2024-01-01T12:00+08:00",
        "temp": str(temp),
        "feelsLike": str(temp - seed % 4),
        "text": CONDITIONS[seed % len(CONDITIONS)],
        "humidity": str(30 + seed % 60),
        "windDir": WIND_DIRS[(seed >> 3) % len(WIND_DIRS)],
        "windSpeed": str(3 + (seed >> 5) % 25),
    }


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        location = parse_qs(url.query).get("location", [""])[0].strip()
        if url.path.endswith("/v2/city/lookup"):
            body = {"code": "200", "location": [{"id": city_id(location), "name": location, "country": "中国"}]}
        elif url.path.endswith("/v7/weather/now"):
            body = {"code": "200", "now": weather_now(location)}
        else:
            self.send_error(404)
            return
        if not location:
            body = {"code": "400"}
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        sys.stderr.write("weather-stub: " + (fmt % args) + "\n")


def main(argv):
    port = int(argv[1]) if len(argv) > 1 else 8443
    opts = dict(zip(argv[2::2], argv[3::2]))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    scheme = "http"
    if "--cert" in opts:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(opts["--cert"], opts.get("--key"))
        server.socket = context.wrap_socket(server.socket, server_side=True)
        scheme = "https"
    print("listening on %s://127.0.0.1:%d" % (scheme, server.server_address[1]), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main(sys.argv)
