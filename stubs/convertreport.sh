#!/bin/sh
# Stand-in for the product's structured-report component: convertreport.sh -S <studyUID> turns the
# study's legacy reports into structured reports. This device keeps no legacy reports, so there is
# nothing to convert: it checks its arguments and succeeds.
if [ "$1" != "-S" ] || [ -z "$2" ]; then
    echo "usage: convertreport.sh -S <studyUID>" >&2
    exit 2
fi
echo "No legacy reports to convert for study $2"
