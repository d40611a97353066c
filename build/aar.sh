#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes (the test
# library's to target/test-classes), and their res/ is compiled by Debian's aapt together with the
# app's, making R for the app and for each AAR's package and the resource apk Robolectric reads.
set -euo pipefail
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=()
pkgs=()
for aar in "$t"/aar/*.aar; do
	name=$(basename "$aar" .aar)
	dir="$t/aar-x/$name"
	unzip -qo "$aar" -d "$dir"
	case "$name" in
		androidx.test.*) out="$t/test-classes" ;;
		*) out="$t/classes" ;;
	esac
	[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
	[ -d "$dir/res" ] && res+=(-S "$dir/res")
	pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f --auto-add-overlay -m -J "$t/generated-sources/r" \
	-M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "$extra" -F "$t/resources.ap_"
