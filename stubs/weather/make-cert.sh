#!/bin/sh
# Makes the weather stand-in's leaf for api.weather.gov, signed by the ARC stand-in's CA
# (stubs/arc/ca/ca.key and src/main/res/raw/alpha2_ca.pem), in weather.p12 (password "standin").
# Run from this folder.
set -e
CA=../../src/main/res/raw/alpha2_ca.pem
openssl req -newkey rsa:2048 -nodes -keyout weather.key -subj "/CN=api.weather.gov" -out weather.csr
printf 'subjectAltName=DNS:api.weather.gov\nextendedKeyUsage=serverAuth\nbasicConstraints=CA:FALSE\n' > weather.ext
openssl x509 -req -in weather.csr -CA $CA -CAkey ../arc/ca/ca.key -CAcreateserial -days 3650 -sha256 -extfile weather.ext -out weather.crt
openssl pkcs12 -export -inkey weather.key -in weather.crt -certfile $CA -name weather -passout pass:standin -out weather.p12
rm -f weather.csr weather.ext weather.key weather.crt ../../src/main/res/raw/alpha2_ca.srl
