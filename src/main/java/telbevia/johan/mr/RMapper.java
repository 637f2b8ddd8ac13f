/*
 * Adapts a Hadoop Mapper to a JRI mapper object. setup gets a JRI from Service.start and builds
 * the inner mapper, and map and cleanup then delegate to it. Every failure path, and cleanup,
 * passes the JRI to Service.end. setup must run first because the other methods use the fields it
 * sets.
 */
package telbevia.johan.mr;

import telbevia.johan.mr.jri.JRI;
import telbevia.johan.mr.jri.Service;

import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;

/**
 * The wrapper of JRI's mapper
 *
 */
public class RMapper<KEYIN extends Writable, VALUEIN extends Writable, KEYOUT extends Writable, VALUEOUT extends Writable> 
	extends Mapper<KEYIN, VALUEIN, KEYOUT, VALUEOUT>  {

	protected JRI jri;
	protected JRI.Mapper mapper;
	
	@Override
	protected void setup(Context context) throws IOException, InterruptedException {
		
		// This is resolved before Service.start, so a failed lookup throws before any instance has
		// been started.
		Class<? extends InputFormat<?, ?>> inputFormatClass = null;
		try {
			inputFormatClass = context.getInputFormatClass();
		} catch (ClassNotFoundException e) {
			throw new IOException("Failed to get input format class", e);
		}
		
		this.jri = Service.start();
		try {
			
			// HCatInputFormat or any subclass of it selects HiveInputMapper; every other input
			// format gets the generic Mapper.
			if (HCatInputFormat.class.isAssignableFrom(inputFormatClass)) {
				mapper = jri.new HiveInputMapper();
			}
			else {
				mapper = jri.new Mapper<KEYIN, VALUEIN, KEYOUT, VALUEOUT>();
			}
			
			this.mapper.setup(context);
		}
		catch (Throwable t) {
			Service.end(jri);
			throw t;
		}
	}
	
	@Override
	protected void map(KEYIN key, VALUEIN value, Context context) throws IOException, InterruptedException {
		
		try {
			this.mapper.map(key, value, context);
		}
		catch (Throwable t) {
			Service.end(jri);
			throw t;
		}
	}
	
	@Override
	protected void cleanup(Context context) throws IOException, InterruptedException {
		try {
			this.mapper.cleanup(context);
		}
		finally {
			Service.end(jri);
		}
	}
}
