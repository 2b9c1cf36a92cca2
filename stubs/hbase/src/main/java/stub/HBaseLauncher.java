// Local stand-in for the HBase/Phoenix cluster, for development and tests only.
// It runs an in-process HBase mini cluster (ZooKeeper on 127.0.0.1:2181, znode parent /hbase-unsecure)
// with Phoenix's server side on the classpath, creates Phoenix's SYSTEM tables, runs an optional schema
// file and then writes a ready marker. Every start is a fresh, empty cluster. Stop it with SIGTERM.
//
// System properties:
//   minicluster.data  data folder (default /tmp/gather-hbase); <data>/rootdir gets hbase.rootdir,
//                     <data>/ready appears when the cluster is usable
//   schema.file       Phoenix SQL file run at start if it exists (statements separated by ';',
//                     lines starting with '--' are comments); failing statements are logged and skipped
//   zk.port           ZooKeeper client port (default 2181); the launcher exits if it cannot get it
//   phoenix.*         passed on to the cluster configuration and to the launcher's Phoenix connection
package stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;

public final class HBaseLauncher {

  private static final String ZNODE_PARENT = "/hbase-unsecure";

  private static volatile HBaseTestingUtility util;
  private static volatile Connection phoenix;

  private HBaseLauncher() {
  }

  public static void main(String[] args) throws Exception {
    Path dataDir = Paths.get(System.getProperty("minicluster.data", "/tmp/gather-hbase")).toAbsolutePath();
    int zkPort = Integer.getInteger("zk.port", 2181);
    String schemaFile = System.getProperty("schema.file");
    Path ready = dataDir.resolve("ready");

    Files.createDirectories(dataDir);
    Files.deleteIfExists(ready);
    // HBaseTestingUtility puts all its data (root dir, WALs, ZooKeeper) in random subfolders of this one
    System.setProperty("test.build.data.basedirectory", dataDir.toString());

    Runtime.getRuntime().addShutdownHook(new Thread(() -> shutdown(ready), "stub-shutdown"));

    try {
      Configuration conf = HBaseConfiguration.create();
      conf.setInt("test.hbase.zookeeper.property.clientPort", zkPort);
      conf.set("hbase.zookeeper.quorum", "localhost");
      conf.set("zookeeper.znode.parent", ZNODE_PARENT);
      // no web UIs (they would listen on all interfaces); RPC ports stay random, clients find them via ZooKeeper
      conf.setInt("hbase.master.info.port", -1);
      conf.setInt("hbase.regionserver.info.port", -1);
      Properties phoenixProps = new Properties();
      for (String name : System.getProperties().stringPropertyNames()) {
        if (name.startsWith("phoenix.")) {
          conf.set(name, System.getProperty(name));
          phoenixProps.setProperty(name, System.getProperty(name));
        }
      }

      long t0 = System.currentTimeMillis();
      util = new HBaseTestingUtility(conf);
      MiniZooKeeperCluster zk = util.startMiniZKCluster();
      if (zk.getClientPort() != zkPort) {
        log("ERROR: ZooKeeper got port " + zk.getClientPort() + " instead of " + zkPort
            + " (is another ZooKeeper running?)");
        System.exit(2);
      }
      conf.setInt("hbase.zookeeper.property.clientPort", zkPort);
      util.startMiniHBaseCluster();
      org.apache.hadoop.fs.Path root = CommonFSUtils.getRootDir(util.getConfiguration());
      String rootDir = root.getFileSystem(util.getConfiguration()).makeQualified(root).toString();
      log("HBase up in " + (System.currentTimeMillis() - t0) + " ms; ZooKeeper 127.0.0.1:" + zkPort
          + ", znode parent " + ZNODE_PARENT);
      log("hbase.rootdir=" + rootDir);
      Files.write(dataDir.resolve("rootdir"), (rootDir + "\n").getBytes(StandardCharsets.UTF_8));

      String url = "jdbc:phoenix:localhost:" + zkPort + ":" + ZNODE_PARENT;
      long t1 = System.currentTimeMillis();
      phoenix = DriverManager.getConnection(url, phoenixProps);
      log("Phoenix connected in " + (System.currentTimeMillis() - t1) + " ms: " + url);

      if (schemaFile != null && Files.isRegularFile(Paths.get(schemaFile))) {
        runSchema(phoenix, Paths.get(schemaFile));
      } else {
        log("no schema file " + (schemaFile == null ? "given" : "at " + schemaFile));
      }

      Files.write(ready, "ready\n".getBytes(StandardCharsets.UTF_8));
      log("READY in " + (System.currentTimeMillis() - t0) + " ms; marker " + ready);
    } catch (Throwable e) {
      log("ERROR: start failed: " + e);
      e.printStackTrace();
      System.exit(1);
    }

    Thread.currentThread().join();
  }

  private static void runSchema(Connection conn, Path file) throws Exception {
    StringBuilder sql = new StringBuilder();
    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
      if (!line.trim().startsWith("--")) {
        sql.append(line).append('\n');
      }
    }
    List<String> statements = new ArrayList<>();
    for (String s : sql.toString().split(";")) {
      if (!s.trim().isEmpty()) {
        statements.add(s.trim());
      }
    }
    log("schema " + file + ": " + statements.size() + " statements");
    int failed = 0;
    for (String s : statements) {
      try (Statement st = conn.createStatement()) {
        st.execute(s);
        conn.commit();
        log("schema OK: " + firstLine(s));
      } catch (Exception e) {
        failed++;
        log("schema FAILED: " + firstLine(s) + " -> " + e);
      }
    }
    log("schema done: " + (statements.size() - failed) + " ok, " + failed + " failed");
  }

  private static String firstLine(String s) {
    String one = s.replaceAll("\\s+", " ");
    return one.length() > 120 ? one.substring(0, 120) + "..." : one;
  }

  private static synchronized void shutdown(Path ready) {
    log("shutting down");
    try {
      Files.deleteIfExists(ready);
    } catch (Exception e) {
      log("could not delete " + ready + ": " + e);
    }
    try {
      if (phoenix != null) {
        phoenix.close();
      }
    } catch (Exception e) {
      log("closing Phoenix connection: " + e);
    }
    try {
      if (util != null) {
        util.shutdownMiniCluster();
      }
    } catch (Exception e) {
      log("shutdownMiniCluster: " + e);
    }
    log("stopped");
  }

  private static void log(String msg) {
    System.out.println(LocalTime.now() + " [launcher] " + msg);
    System.out.flush();
  }
}
