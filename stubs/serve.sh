#!/usr/bin/env bash
# Starts the update-server stand-in (UpdateServer.java) at ADDRESS, ports 443 and 80, serving the
# compilations in ROOT (ROOT/<NAME>/<version>/<items>). When ROOT holds no Linux compilation yet, the
# sample application (app/) is first published there as version 1 of Linux and NAS.
# Needs target/loader2.jar (mvn -B verify) and a JDK.
set -e
address=${1:?usage: stubs/serve.sh ADDRESS ROOT}
root=$(realpath -m "${2:?usage: stubs/serve.sh ADDRESS ROOT}")
cd "$(dirname "$0")/.."
jar=target/loader2.jar
javac -cp $jar -d target/stubs stubs/UpdateServer.java
if [ ! -d "$root/Linux" ]; then
  app=com/lanladex/platform
  javac -cp $jar -d "$root/Linux/1" stubs/app/$app/Lanladex.java
  cp stubs/app/$app/Lanladex.txt "$root/Linux/1/$app/"
  mkdir -p "$root/NAS"
  cp -r "$root/Linux/1" "$root/NAS/1"
fi
exec java -cp $jar:target/stubs UpdateServer "$address" "$root" stubs/update-server.key
