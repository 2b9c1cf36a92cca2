#!/usr/bin/env bash
# Starts com.zw.GatherMain (or the class in $MAIN) from the project root, where conf/gather.properties
# and conf/gather.json are found. Arguments k=v override properties. SPARK_MASTER defaults to local[2].
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
export SPARK_LOCAL_IP=127.0.0.1
exec java @jvm17.opts -Dspark.master="${SPARK_MASTER:-local[2]}" -Dspark.hadoopRDD.ignoreEmptySplits=false $JAVA_OPTS \
  -cp "target/classes:$(cat target/cp.txt)" "${MAIN:-com.zw.GatherMain}" "$@"
