#!/usr/bin/env bash
# Starts the plug-in in its host: Equinox with the pinned Eclipse runtime bundles (Maven profile
# "host"), the plug-in's bundle and the example application bundle (example/), under Xvfb when no
# display is there. Arguments go to the example application: none (password login), -auto
# (automatic login) or -dialog license|password|sessionkey|authlevel|floating.
# A run keeps its license store, settings, secure storage and p2 data under target/run.
set -euo pipefail
cd "$(dirname "$0")"
HOST=$PWD/target/host
RUN=$PWD/target/run
mvn -B -q -Phost package -Dmaven.test.skip=true

# The batik jars carry no OSGi manifest: wrap them into the bundle org.apache.batik.css
WRAP=target/batik
rm -rf "$WRAP" && mkdir -p "$WRAP/classes"
for jar in "$HOST"/batik-{css,util,constants,i18n}-*.jar "$HOST"/xml-apis-ext-*.jar "$HOST"/xmlgraphics-commons-*.jar; do
	unzip -qo "$jar" -x 'META-INF/*' -d "$WRAP/classes"
done
{
	printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.css\nBundle-Version: 1.19.0\nExport-Package: '
	(cd "$WRAP/classes" && find org/apache/batik org/w3c/css/sac -name '*.class' -printf '%h\n' | sort -u) \
		| awk '{ gsub("/", "."); v = /^org.w3c/ ? "1.3.0" : "1.19.0"; printf "%s %s;version=\"%s\"", (NR > 1 ? ",\n" : ""), $0, v } END { print "" }'
} > "$WRAP/MANIFEST.MF"
jar cfm "$WRAP/org.apache.batik.css.jar" "$WRAP/MANIFEST.MF" -C "$WRAP/classes" .

# The example application bundle
EXAMPLE=target/example
rm -rf "$EXAMPLE" && mkdir -p "$EXAMPLE/classes"
javac -nowarn -d "$EXAMPLE/classes" -cp "target/classes:$(ls "$HOST"/*.jar | tr '\n' ':')" $(find example/src -name '*.java')
cp example/plugin.xml "$EXAMPLE/classes"
jar cfm "$EXAMPLE/example.jar" example/META-INF/MANIFEST.MF -C "$EXAMPLE/classes" .

# config.ini: every bundle of the host, the plug-in and the example
bundles=""
for jar in "$HOST"/*.jar "$PWD/$WRAP/org.apache.batik.css.jar" "$PWD/target/com.in2soft.license.login-1.0.0.jar" "$PWD/$EXAMPLE/example.jar"; do
	unzip -p "$jar" META-INF/MANIFEST.MF | grep '^Bundle-SymbolicName' >/dev/null || continue
	case "$(basename "$jar")" in
		org.eclipse.osgi-*|org.eclipse.equinox.launcher-*) continue ;;
		org.eclipse.equinox.common-*) start="@2:start" ;;
		org.apache.felix.scr-*|org.eclipse.core.runtime-*|com.in2soft.license.login-*) start="@start" ;;
		*) start="" ;;
	esac
	bundles="$bundles${bundles:+,}reference:file:$jar$start"
done
mkdir -p "$RUN/configuration" "$RUN/home"
cat > "$RUN/configuration/config.ini" <<INI
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
osgi.instance.area=$RUN/workspace
eclipse.p2.data.area=$RUN/p2
eclipse.p2.profile=SecurityProfile
eclipse.application=com.quaterio.license.auth.example.application
INI

# The Equinox launcher shuts the framework down and exits with the application's exit code once
# it returns; the framework's own main (java -jar org.eclipse.osgi.jar) always sets
# osgi.noShutdown=true and leaves the JVM running.
launch=(java -Dosgi.compatibility.bootdelegation=true -Duser.home="$RUN/home" \
	-Dosgi.framework="file:$(ls "$HOST"/org.eclipse.osgi-*.jar)" -jar "$(ls "$HOST"/org.eclipse.equinox.launcher-*.jar)" \
	-configuration "$RUN/configuration" -consoleLog "$@")
if [ -z "${DISPLAY:-}" ]; then
	exec xvfb-run -a "${launch[@]}"
fi
exec "${launch[@]}"
