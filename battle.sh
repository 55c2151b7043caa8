#!/usr/bin/env bash
# Builds the robot and runs a battle in the real Robocode engine, headless, then prints Robocode's
# results table. Usage: ./battle.sh [battle file]   (default: src/main/battles/duel.battle)
set -euo pipefail
cd "$(dirname "$0")"
battle="$(realpath "${1:-src/main/battles/duel.battle}")"
mvn -q -B -DskipTests process-classes
mkdir -p target/home
cd target/home
# The engine's repository needs these options on Java 17
java --add-opens=java.base/sun.net.www.protocol.jar=ALL-UNNAMED --add-opens=java.base/java.lang.reflect=ALL-UNNAMED \
  --add-opens=java.desktop/javax.swing.text=ALL-UNNAMED --add-opens=java.desktop/sun.awt=ALL-UNNAMED \
  -Djava.security.manager=allow -Djava.awt.headless=true -DROBOTPATH="$(realpath ../robots)" \
  -cp "$(cat ../engine.classpath)" robocode.Robocode -battle "$battle" -nodisplay -results ../results.txt
cat ../results.txt
