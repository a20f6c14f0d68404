#!/bin/bash
# Stand-in for the KMC decrypt script that the client's NorvavelApiKMCUtil.decryptByScript runs:
#   bash norvavel_python_script.sh <libDir> <scriptDir>   with the cipher text on one line of standard input.
# Decrypts that KMCA domain-2 cipher text with <libDir>/kmca_tool (built beside libomm_kmca.so) against
# the key store <libDir>/../kmc/{conf/primary_ks.key,bkp/standby_ks.key}, or against the default store
# /opt/norvavel/agent/conf/kmc when that one is absent, and prints the plain text as the first line.
ks="$(dirname "$1")/kmc"
[ -f "$ks/conf/primary_ks.key" ] || ks=/opt/norvavel/agent/conf/kmc
exec "$1/kmca_tool" decrypt "$ks/conf/primary_ks.key" "$ks/bkp/standby_ks.key"
