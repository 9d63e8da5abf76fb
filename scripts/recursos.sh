#!/usr/bin/env bash
# Liga os recursos com o aapt do Debian: os do app, os do Capacitor (npm) e os dos AARs do androidx
# e do Cordova. Desempacota as classes de cada AAR no class path e gera as classes R das bibliotecas
# (o R do app é o R.java escrito à mão). Chamado pelo Maven na fase generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/assets" "$T/classes" "$T/test-classes"

res=()
pacotes=()
for escopo in main test; do
  destino="$T/classes"
  [ "$escopo" = test ] && destino="$T/test-classes"
  for aar in "$T/aars/$escopo"/*.aar; do
    nome=$(basename "$aar" .aar)
    [ -d "$T/aar/$nome" ] && continue  # aars/test traz também os do main, já desempacotados
    d="$T/aar/$nome"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$destino"
    [ "$escopo" = test ] && continue
    if [ -d "$d/res" ]; then
      # O aapt 1 não aceita a forma curta <id name="x"/>.
      find "$d/res" -path '*/values*' -name '*.xml' \
        -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$d/res")
    fi
    pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done

# O framework-res.apk do Debian é API 29 (sem android:lStar): usa o resources.arsc da API 33.
unzip -qo "$T/framework/android-all-13.jar" resources.arsc AndroidManifest.xml -d "$T/framework"
(cd "$T/framework" && jar cf0M framework.apk resources.arsc AndroidManifest.xml)

cp -r src/main/assets/. "$T/assets/"
cp "$CAP/assets/native-bridge.js" "$T/assets/"

extras=$(printf '%s\n' "${pacotes[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-crunch --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$CAP/res" "${res[@]}" \
  -A "$T/assets" -I "$T/framework/framework.apk" -J "$T/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$extras" \
  -F "$T/app.ap_"
