#!/usr/bin/env python3
"""Stand-in for the download site's API (stubs/): answers the app's requests from api_data.json.

Usage: python3 api_server.py PORT   (0 picks a free port; the first line printed is "port N").
Listens on 127.0.0.1 only. Every answer is computed from the data file and the request.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse

DATA = Path(__file__).with_name('api_data.json')


def version_list(data):
    versions = [{k: v for k, v in info.items() if k != 'links'} for info in data['versions']]
    return {'success': True, 'data': {'total': len(versions), 'versions': versions}, 'message': 'ok'}


def download(data, query):
    version = query.get('version', [''])[0]
    build = query.get('type', ['v8a'])[0]
    info = next((v for v in data['versions'] if v['version'] == version), None)
    if info is None:
        return {'success': False, 'data': None, 'message': f'version {version} not found'}
    if build not in info['links']:
        return {'success': False, 'data': None, 'message': f'type {build} not found for {version}'}
    return {'success': True, 'data': {'version': version, 'type': build, 'downloads': info['links'][build]},
            'message': 'ok'}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        data = json.loads(DATA.read_text(encoding='utf-8'))
        base = f'http://{self.headers["Host"]}/'
        if url.path == '/api/get-vslist.php':
            self.send(version_list(data))
        elif url.path == '/api/get-download.php':
            self.send(download(data, query))
        elif url.path == '/api/download':
            device = query.get('device_id', [''])[0]
            self.send({'url': f'{base}fast/{device}.apk' if device else None})
        elif url.path == '/update/api.php':
            update = {k: v for k, v in data['update'].items() if k != 'apk_size'}
            self.send(dict(update, download_url=f'{base}update/app.apk'))
        elif url.path == '/update/app.apk':
            body = bytes(i % 251 for i in range(data['update']['apk_size']))
            self.send_body(200, 'application/vnd.android.package-archive', body)
        else:
            self.send_body(404, 'text/plain', b'not found')

    def send(self, answer):
        self.send_body(200, 'application/json; charset=utf-8', json.dumps(answer, ensure_ascii=False).encode())

    def send_body(self, status, mime, body):
        self.send_response(status)
        self.send_header('Content-Type', mime)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
    print(f'port {server.server_address[1]}', flush=True)
    server.serve_forever()
