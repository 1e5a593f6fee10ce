#!/usr/bin/env bash
# Starts the app in MicroEmulator's window, with what it needs from stubs/: BlueCove's emulated
# Bluetooth server, two nearby phones that receive Object Push, and a phone book (vCard file).
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
CP="$(cat target/classpath.txt):target/classes"
EMU="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort=8090"
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java -cp "$CP" -Dbluecove.emulator.properties=stubs/bluecove.emulator.properties \
    com.intel.bluetooth.emu.EmuServer --port 8090 &
sleep 2
java -cp "$CP" $EMU -Dbluecove.deviceID=2 nearby.NearbyPhone &
java -cp "$CP" $EMU -Dbluecove.deviceID=3 nearby.NearbyPhone &
java -cp "$CP" $EMU -Dbluecove.deviceID=1 -Duser.home="$PWD/target/home" \
    -Dpim.contacts="${PIM_CONTACTS:-$PWD/stubs/contacts.vcf}" \
    org.microemu.app.Main --propertiesjad "$PWD/target/BlueMingle.jad" com.galnotro.appengine.MainUI
