#!/usr/bin/env bash
# Starts CraftBukkit 1.8.8 in server/ with the built plug-in (build it first: mvn -B package).
set -e
cd "$(dirname "$0")"
mkdir -p server/plugins
cp target/SlashWarp-*.jar server/plugins/
[ -f server/craftbukkit-1.8.8-R.jar ] || mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy \
	-Dartifact=com.github.azbh111:craftbukkit-1.8.8:R -DoutputDirectory=server
cd server
exec java -cp craftbukkit-1.8.8-R.jar org.bukkit.craftbukkit.Main --nojline --online-mode false
