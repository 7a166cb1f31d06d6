#!/usr/bin/env bash
# Stand-in for the media host: serves data/ (ringtones, thumbnails, full wallpapers) on 127.0.0.1, port $1 or 8765.
exec python3 -m http.server "${1:-8765}" --bind 127.0.0.1 --directory "$(dirname "$0")"
