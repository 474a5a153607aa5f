#!/bin/sh
# Lays the studies of a media session out as a DICOM medium, with a DICOMDIR, and writes it as an
# ISO image (content/cdimage.iso) or, for USB, CF, SD and MMC, a ZIP package (content/media.zip).
#
# createcd.sh -d dir [-v [-p prefix]] -t type -c compression -u user [-U profileUser] -i mediaId -m value
#   dir/studies/<uid>/  the collected objects of each study; S* objects (excluded reports) stay off
#   dir/info.txt        goes on the medium as it is
#   -v                  puts the viewer ($UTILS_HOME/viewer) on the medium; -p and -U go into its
#                       VIEWER.INI as the product prefix and the profile user
#   -c Uncompressed     decompresses each object with $UTILS_HOME/bin/convert; any other value keeps
#                       the objects as they are
#   -u, -i              the ISO's preparer and volume id
#   -m                  accepted, not needed here
# The lines printed on stdout are what DicomMediaSession.calcProgress() reads. Exits non-zero when
# any step fails.
set -e

viewer=
prefix=
profile=
while getopts d:vp:t:c:u:U:i:m: opt; do
    case $opt in
	d) dir=$OPTARG ;;
	v) viewer=1 ;;
	p) prefix=$OPTARG ;;
	t) type=$OPTARG ;;
	c) compression=$OPTARG ;;
	u) user=$OPTARG ;;
	U) profile=$OPTARG ;;
	i) mediaid=$OPTARG ;;
	m) ;;
	*) exit 2 ;;
    esac
done

media=$dir/media
content=$dir/content
rm -rf "$media"
mkdir -p "$media" "$content"

# one folder a study, ST000001 on, each object under its own 8-character name
n=0
for study in "$dir"/studies/*/; do
    n=$((n + 1))
    target=$media/$(printf 'ST%06d' $n)
    mkdir "$target"
    if [ "$compression" = Uncompressed ]; then
	echo "Decompressing study $(basename "$study")"
    fi
    for f in "$study"*; do
	name=$(basename "$f")
	case $name in S*) continue ;; esac
	if [ "$compression" = Uncompressed ]; then
	    echo "Decompressing file: $name"
	    "$UTILS_HOME/bin/convert" +te "$f" "$target/$name"
	else
	    cp "$f" "$target/$name"
	fi
    done
done
cp "$dir/info.txt" "$media/info.txt"

if [ -n "$viewer" ]; then
    cp -r "$UTILS_HOME/viewer/." "$media/"
    printf 'product=%s\nprofile=%s\n' "$prefix" "$profile" >> "$media/VIEWER/VIEWER.INI"
fi

echo "Creating DICOMDIR"
(cd "$media" && dcmmkdir --recurse --invent --no-xfer-check ST*)

case $type in
    USB|CF|SD|MMC)
	echo "Creating ZIP file"
	rm -f "$content/media.zip"
	(cd "$media" && zip -r "$content/media.zip" .)
	;;
    *)
	echo "Creating ISO file"
	genisoimage -V "$mediaid" -p "$user" -J -r -o "$content/cdimage.iso" "$media" 2>&1
	;;
esac
rm -rf "$media"
