import org.apache.hadoop.hbase.*;
import org.apache.hadoop.hbase.client.*;
import org.apache.hadoop.hbase.util.Bytes;
var conn = ConnectionFactory.createConnection(HBaseConfiguration.create());
var admin = conn.getAdmin();
var t = TableName.valueOf("demo");
if (!admin.tableExists(t)) admin.createTable(TableDescriptorBuilder.newBuilder(t).setColumnFamily(ColumnFamilyDescriptorBuilder.of("f")).build());
var table = conn.getTable(t);
table.put(new Put(Bytes.toBytes("r1")).addColumn(Bytes.toBytes("f"), Bytes.toBytes("q"), Bytes.toBytes("hello")));
System.out.println("GOT " + Bytes.toString(table.get(new Get(Bytes.toBytes("r1"))).getValue(Bytes.toBytes("f"), Bytes.toBytes("q"))));
conn.close();
/exit
