#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aar (classes onto the class path,
# androidx.test ones onto the test class path) and links the app's resources with
# theirs through aapt into target/resources.ap_ and the R classes.
set -euo pipefail
T=target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res_args=()
packages=()
for aar in "$T"/aar/*.aar; do
    [ -e "$aar" ] || continue
    dir="${aar%.aar}"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
    fi
    case "$(basename "$aar")" in
        androidx.test*) out="$T/test-classes" ;;
        *) out="$T/classes" ;;
    esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        # exit code 11: a jar that holds nothing but META-INF
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done
extra=$(IFS=:; echo "${packages[*]:-}")
aapt package -f -m -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
    ${extra:+--extra-packages "$extra"} -F "$T/resources.ap_"
