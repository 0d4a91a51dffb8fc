/*
 * Tests HDFSIOImpl end to end against a metastore started in-process on port 9083. An overwriting
 * write is checked for deduplication and registration, then an appending write is checked for
 * upserts.
 */
package icu.wuhufly.impl

import icu.wuhufly.HDFSIO
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.metastore.{HiveMetaStore, HiveMetaStoreClient}
import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.Test

class HDFSIOImplTest {

  @Test def writeSyncAndRead(): Unit = {
    System.setProperty("datanucleus.schema.autoCreateAll", "true")
    System.setProperty("hive.metastore.schema.verification", "false")
    new Thread(() => HiveMetaStore.main(Array("-p", "9083"))).start()
    val spark = SparkSession.builder().master("local[1]")
      .config("spark.serializer", "org.apache.spark.serializer.KryoSerializer").getOrCreate()
    import spark.implicits._
    val io: HDFSIO = new HDFSIOImpl
    // One flag sets both overwrite and sync, so only the first write syncs.
    def write(overwrite: Boolean, rows: (Int, Int, String, String)*): Unit = io.writeIntoHDFS("orders",
      rows.toDF("id", "ts", "_note", "dt"), "id", "ts", "dt", "ods", overwrite, overwrite)
    def read = io.readFromHDFS("orders", spark, "ods").as[(Int, Int, String, String)].collect().toSet

    // Two rows share id 1, and only the one with ts 2 should survive.
    write(true, (1, 2, "new", "a"), (1, 1, "old", "a"), (2, 1, "x", "b"))
    assertEquals(Set((1, 2, "new", "a"), (2, 1, "x", "b")), read)
    val conf = new HiveConf
    conf.set("hive.metastore.uris", "thrift://master:9083")
    assertTrue(new HiveMetaStoreClient(conf).tableExists("ods", "orders"))
    // Id 2 with ts 3 should replace its ts 1 row, id 3 is added, and id 1 is kept.
    write(false, (2, 3, "y", "b"), (3, 1, "z", "a"))
    assertEquals(Set((1, 2, "new", "a"), (2, 3, "y", "b"), (3, 1, "z", "a")), read)
  }
}
