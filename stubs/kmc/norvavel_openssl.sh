#!/bin/bash
# Stand-in for the AES decrypt script that NorvaVelKMCUtilInterface.decryptByAes runs from
# /opt/norvavel/manager/script/:  bash norvavel_openssl.sh decrypt <iv: 16 ASCII characters>
# Standard input: line 1 the key (64 hex characters, the KMC key of domain 150 key 0), line 2 the
# body: base64 of AES-256-CBC (PKCS#7 padding) with the iv's 16 characters as bytes.
# Prints the plain text. It reads the first two lines of standard input.
[ "$1" = decrypt ] && [ ${#2} -eq 16 ] && read -r key && read -r body || exit 1
iv=$(printf %s "$2" | od -An -tx1 | tr -d ' \n')
printf '%s\n' "$body" | openssl enc -d -aes-256-cbc -a -A -K "$key" -iv "$iv"
