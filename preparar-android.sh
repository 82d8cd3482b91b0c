#!/usr/bin/env bash
# Paso Android que Maven no hace (lo llama pom.xml en process-resources):
# - desempaca las clases de cada AAR en target/classes (los de solo pruebas en target/test-classes);
# - con aapt de Debian arma la tabla de recursos (target/app.ap_) que lee Robolectric y las clases R
#   de las bibliotecas (el R.java de la app queda como esta);
# - crea el certificado de servidor.example para el stand-in del servidor (stubs/).
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/r"
mkdir -p "$T/classes" "$T/test-classes" "$T/r"
paquetes=()
recursos=()
for aar in "$T"/aars-prueba/*.aar; do
    nombre=$(basename "$aar" .aar)
    d="$T/aar/$nombre"
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    destino="$T/classes"
    [ -f "$T/aars/$nombre.aar" ] || destino="$T/test-classes"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$destino"; fi
    done
    if [ -d "$d/res" ] && [ "$destino" = "$T/classes" ]; then
        # aapt v1 no acepta <id name=".."/> ni android:lStar (API 29)
        find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
        paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        recursos+=(-S "$d/res")
    fi
done
extras=$(IFS=:; echo "${paquetes[*]}")
aapt package -f --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res \
    "${recursos[@]}" -I /usr/share/android-framework-res/framework-res.apk -F "$T/app.ap_" -J "$T/r" \
    --extra-packages "$extras"
r=$(find "$T/r" -name R.java | head -1)
for p in "${paquetes[@]}"; do
    mkdir -p "$T/r/java/$p"
    sed "s/^package .*;/package $p;/" "$r" > "$T/r/java/$p/R.java"
done
javac -nowarn -d "$T/classes" "$T"/r/java/*/R.java

rm -f "$T/servidor.p12"
keytool -genkeypair -alias servidor -keyalg RSA -keysize 2048 -validity 365 -dname CN=servidor.example \
    -ext SAN=dns:servidor.example -storetype PKCS12 -keystore "$T/servidor.p12" \
    -storepass melrolio -keypass melrolio 2>/dev/null
