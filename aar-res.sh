#!/bin/bash
# Unpacks each AAR in target/aar, puts its classes into target/classes and makes R and
# target/resources.ap_ with aapt from the app's resources and the AARs'.
set -e
cd "$(dirname "$0")/target"
res=()
pkgs=()
mkdir -p classes generated-sources/r
for aar in aar/*.aar; do
	dir="${aar%.aar}"
	rm -rf "$dir" && mkdir -p "$dir"
	(cd "$dir" && jar xf "../$(basename "$aar")")
	if [ -f "$dir/classes.jar" ]; then
		(cd classes && jar xf "../$dir/classes.jar")
	fi
	if [ -d "$dir/res" ]; then
		res+=(-S "$dir/res")
	fi
	pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J generated-sources/r -F resources.ap_
