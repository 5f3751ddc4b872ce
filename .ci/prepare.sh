#!/bin/bash
# Run by Maven in generate-sources: compiles the app's and the AARs' resources with aapt (one resource APK,
# an R class per package) and builds the native game stand-in library.
set -e
cd "$(dirname "$0")/.."
out=target/generated-sources/r; mkdir -p $out target/res target/classes target/native
pkgs=(com.galnotra.sdk com.galnotra.sdk.base.ui com.galnotra.sdk.biz.account_ui sh.lilith.lilithforum com.tencent.captchasdk)
dirs=(-S src/main/res)
for a in target/aar/*.aar; do
  d=${a%.aar}
  stamp=$(cksum < "$a")
  if [ "$(cat "$d/.done" 2>/dev/null)" != "$stamp" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d target/classes
    [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    echo "$stamp" > "$d/.done"
  fi
  [ -d "$d/res" ] && dirs+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -J $out -M src/main/AndroidManifest.xml "${dirs[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/res/resources.ap_
# The first commit holds its own R classes for these packages, with fixed ids (kept by res/values/public.xml).
rm -f $out/com/galvadex/hgame/gp/R.java $out/sh/galvadex/hgame/crop/R.java
jh=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o target/native/libgame.so stubs/native/game.c
gcc -shared -fPIC -o target/native/libfmod.so stubs/native/fmod.c
