/*
 * Saves Spark DataFrames as Hudi tables in a per-database directory under the Hive warehouse and
 * loads them back. The writer picks overwrite or append mode and can register the table in the
 * Hive metastore. The reader drops Hudi's own bookkeeping columns, so callers see only their
 * fields.
 */
package icu.wuhufly.impl

import icu.wuhufly.HDFSIO
import org.apache.hudi.DataSourceWriteOptions
import org.apache.hudi.common.table.HoodieTableConfig
import org.apache.hudi.config.HoodieWriteConfig
import org.apache.hudi.hive.HiveSyncConfig
import org.apache.spark.sql.{DataFrame, SaveMode, SparkSession}

/**
 * Holds no state, so one instance can serve any number of tables.
 */
class HDFSIOImpl extends HDFSIO{

  /**
   * With sync false the files are still written but no Hive table entry is made; sync goes through
   * the metastore at one fixed thrift address.
   */
  override def writeIntoHDFS(tbName: String,
                             df: DataFrame,
                             recordKey: String,
                             preCombineKey: String,
                             partitionKey: String,
                             dbName: String,
                             overwrite: Boolean,
                             sync: Boolean): Unit = {
    // Writes to /user/hive/warehouse/<db>.db/<table>, e.g. ods.db/orders for dbName "ods" and
    // tbName "orders". readFromHDFS loads the same path, so both must change together. Rows
    // sharing a recordKey are combined by preCombineKey.
    df.write.format("hudi")
      .mode(if (overwrite) SaveMode.Overwrite else SaveMode.Append)
      .option(DataSourceWriteOptions.TABLE_NAME.key(), tbName)
      .option(DataSourceWriteOptions.HIVE_DATABASE.key(), dbName)
      .option(DataSourceWriteOptions.RECORDKEY_FIELD.key(), recordKey)
      .option(DataSourceWriteOptions.PRECOMBINE_FIELD.key(), preCombineKey)
      .option(DataSourceWriteOptions.PARTITIONPATH_FIELD.key(), partitionKey)

      .option(HoodieTableConfig.DATABASE_NAME.key(), dbName)
      .option(HoodieWriteConfig.TBL_NAME.key(), tbName)

      // 同步Hive参数, 和Hive的映射操作
      .option(HiveSyncConfig.HIVE_SYNC_MODE.key(), "hms")
      .option(HiveSyncConfig.METASTORE_URIS.key(), "thrift://master:9083")
      .option(HiveSyncConfig.HIVE_SYNC_ENABLED.key(), if (sync) "true" else "false")
      .save("/user/hive/warehouse/%s.db/%s".format(dbName, tbName))
  }

  override def readFromHDFS(tbName: String, spark: SparkSession, dbName: String): DataFrame = {
    // Loading uses Hudi's default query type, so the result shows the table's current snapshot.
    val df = spark.read.format("hudi").load(
      "/user/hive/warehouse/%s.db/%s".format(dbName, tbName))
    // 去掉以下划线开头的Hudi元数据列
    df.selectExpr(df.columns.filter(!_.startsWith("_hoodie_")): _*)
  }
}
