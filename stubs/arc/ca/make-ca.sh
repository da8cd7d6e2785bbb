#!/bin/sh
# Makes the CA that signs the ARC stand-in's certificate, in place of the PC's own (server\cert\ca.crt).
# Writes ca.key here and the certificate the app trusts (network_security_config and TvRules.trust)
# to src/main/res/raw/alpha2_ca.pem. Run from this folder.
set -e
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -days 3650 -sha256 \
  -subj "/CN=ALPHA 2 test CA" -addext "basicConstraints=critical,CA:TRUE" \
  -addext "keyUsage=critical,keyCertSign,cRLSign" -out ../../../src/main/res/raw/alpha2_ca.pem
