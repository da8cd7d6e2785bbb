#!/bin/sh
# Remakes the ARC stand-in's TLS material: the CA (ca/ca.key, and its certificate as the app's
# res/raw/alpha2_ca.pem) by ca/make-ca.sh, then the stand-in's own leaf for 127.0.0.1 and localhost,
# signed by that CA, in arc.p12 (password "standin"). Run from this folder.
set -e
(cd ca && ./make-ca.sh)
CA=../../src/main/res/raw/alpha2_ca.pem
openssl req -newkey rsa:2048 -nodes -keyout arc.key -subj "/CN=ARC stand-in" -out arc.csr
printf 'subjectAltName=IP:127.0.0.1,DNS:localhost\nextendedKeyUsage=serverAuth\nbasicConstraints=CA:FALSE\n' > arc.ext
openssl x509 -req -in arc.csr -CA $CA -CAkey ca/ca.key -CAcreateserial -days 3650 -sha256 -extfile arc.ext -out arc.crt
openssl pkcs12 -export -inkey arc.key -in arc.crt -certfile $CA -name arc -passout pass:standin -out arc.p12
rm -f arc.csr arc.ext arc.key arc.crt ../../src/main/res/raw/alpha2_ca.srl
