#!/bin/bash
# Called by pom.xml (generate-sources). Maven puts no AAR on a class path, so this unpacks each AAR
# that the dependency plugin copied, puts its classes.jar (and libs/*.jar) in the class output,
# and has Debian's aapt make R with final ids from the app's and the libraries' resources.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
rdir=$target/generated-sources/r

unpack() { # $1: folder of AAR files, $2: class output
	for aar in "$1"/*.aar; do
		[ -e "$aar" ] || continue
		dir=$target/aar/$(basename "$aar" .aar)
		if [ ! -d "$dir" ]; then
			mkdir -p "$dir"
			(cd "$dir" && jar xf "$aar")
		fi
		mkdir -p "$2"
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			[ -e "$jar" ] && (cd "$2" && jar xf "$jar")
		done
		rm -rf "$2/META-INF"
	done
}

unpack "$target/aar-files/main" "$target/classes"
# AARs that only the tests need (Robolectric brings androidx.test's)
mkdir -p "$target/aar-files/test-only"
for aar in "$target/aar-files/all"/*.aar; do
	[ -e "$target/aar-files/main/$(basename "$aar")" ] || cp "$aar" "$target/aar-files/test-only/"
done
unpack "$target/aar-files/test-only" "$target/aar-test-classes"

resources=(-S "$root/src/main/res")
packages=de.apptitan.mobileapi.app:de.galdebex.app.android.apptitan.app:com.roughike.bottombar
for aar in "$target/aar-files/main"/*.aar; do
	dir=$target/aar/$(basename "$aar" .aar)
	package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
	if [ -d "$dir/res" ]; then
		resources+=(-S "$dir/res")
		packages=$packages:$package
	elif [ -s "$dir/R.txt" ]; then
		packages=$packages:$package
	fi
done

rm -rf "$rdir" && mkdir -p "$rdir" "$root/src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
	-M "$root/src/main/AndroidManifest.xml" "${resources[@]}" -A "$root/src/main/assets" \
	-I "$framework" -J "$rdir" --extra-packages "$packages" -F "$target/resources.ap_"

# de.galdebex.android.toolbox.R2: R's constants under the name R2
mkdir -p "$rdir/de/galdebex/android/toolbox"
sed -e 's/^package .*;/package de.galdebex.android.toolbox;/' -e 's/public final class R {/public final class R2 {/' \
	"$rdir/de/apptitan/mobileapi/z67p60/R.java" > "$rdir/de/galdebex/android/toolbox/R2.java"

# Robolectric reads the compiled resources through this file
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=de.apptitan.mobileapi.z67p60
PROPS
