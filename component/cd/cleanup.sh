#!/bin/sh
# cleanup.sh <id>: removes the folder of media session <id>, media files included.
# It is started with HOME alone in its environment, so it takes the sessions' folder, TMP, to be
# $HOME/tmp.
rm -rf "$HOME/tmp/mediasession_$1"
