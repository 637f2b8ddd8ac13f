/*
 * Builds an argument builder for Hive table input by pairing the configured column names with Java
 * types taken from the table's HCatalog schema. getArgumentBuilder reads the names and the
 * vectorization size from the Configuration and fetches the schema, then columnTypes maps each
 * column's Hive type to a class. Those three values go to the HiveTableColumnsArgumentBuilder
 * constructor.
 */
package telbevia.johan.mr.jri;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hive.hcatalog.common.HCatException;
import org.apache.hive.hcatalog.data.schema.HCatFieldSchema;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;

public class HiveTableColumnsArgumentBuilderFactory implements ArgumentBuilderFactory
{
    /**
     * The vectorization size defaults to 4096 when jri.vectorization is unset. A value of 0
     * becomes 1, and 100000 becomes 65536.
     */
    @Override
    public ArgumentBuilder getArgumentBuilder(Configuration conf) throws IOException
    {
        // getStrings splits the property on commas. The order of the names fixes the order of the
        // type array built from them.
        String[] columns = conf.getStrings("jri.hive.input.columns");

        // The schema is read from the table already set on this Configuration through
        // HCatInputFormat, so that input setup must happen before this call.
        HCatSchema tableSchema = HCatInputFormat.getTableSchema(conf);

        // vectorization size is clamped to the range [1, 65536]
        return new HiveTableColumnsArgumentBuilder(columns,
                                                   columnTypes(tableSchema, columns),
                                                   Math.min(Math.max(1,
                                                                     conf.getInt("jri.vectorization",
                                                                         4096)),
                                                                65536));
    }

    /**
     * Returns one class per column at the same index as its name. The four integer types, boolean,
     * float and double map to primitive classes, and STRING maps to String. Any other Hive type
     * throws IllegalArgumentException naming the column and its type string.
     */
    private Class[] columnTypes(HCatSchema tableSchema, String[] columns)
    {
        Class[] colTypes = new Class[columns.length];

        for(int i = 0; i < columns.length; i++)
        {
            HCatFieldSchema fieldSchema = null;
            try
            {
                fieldSchema = tableSchema.get(columns[i]);
            }
            catch(HCatException e)
            {
                // JRIException is thrown without a throws clause here, so it is unchecked and
                // carries the lookup failure out of the loop.
                throw new JRIException(e);
            }

            HCatFieldSchema.Type type = fieldSchema.getType();

            switch(type)
            {
                case INT:
                    colTypes[i] = int.class;
                    break;
                case TINYINT:
                    colTypes[i] = byte.class;
                    break;
                case SMALLINT:
                    colTypes[i] = short.class;
                    break;
                case BIGINT:
                    colTypes[i] = long.class;
                    break;
                case BOOLEAN:
                    colTypes[i] = boolean.class;
                    break;
                case FLOAT:
                    colTypes[i] = float.class;
                    break;
                case DOUBLE:
                    colTypes[i] = double.class;
                    break;
                case STRING:
                    colTypes[i] = String.class;
                    break;
                default:
                    throw new IllegalArgumentException(String.format(
                        "Unsupported column type - %s: %s",
                        columns[i],
                        fieldSchema.getTypeString()));
            }
        }

        return colTypes;
    }
}
