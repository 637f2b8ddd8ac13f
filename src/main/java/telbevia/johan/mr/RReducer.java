/*
 * Adapts a Hadoop Reducer to a JRI reducer object. setup gets a JRI from Service.start, reduce and
 * cleanup delegate to the reducer field, and failures and cleanup pass the JRI to Service.end.
 */
package telbevia.johan.mr;

import telbevia.johan.mr.jri.JRI;
import telbevia.johan.mr.jri.Service;

import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * The wrapper of JRI's Reducer class
 *
 */
public class RReducer<KEYIN extends Writable, VALUEIN extends Writable, KEYOUT extends Writable, VALUEOUT extends Writable> 
	extends Reducer<KEYIN, VALUEIN, KEYOUT, VALUEOUT> {
	
	protected JRI jri;
	/**
	 * Protected so that RCombiner can store a Combiner here and reuse reduce and cleanup.
	 */
	protected JRI.Reducer reducer;

	@Override
	protected void setup(Context context) throws IOException, InterruptedException {
	
		this.jri = Service.start();
		try {
			this.reducer = jri.new Reducer<KEYIN, VALUEIN, KEYOUT, VALUEOUT>();
			this.reducer.setup(context);
		}
		catch(Throwable t) {
			Service.end(jri);
			// Java's precise rethrow limits t to what the try block can throw, which keeps the
			// declared IOException/InterruptedException signature valid.
			throw t;
		}
	}
	
	@Override
	protected void reduce(KEYIN key, Iterable<VALUEIN> values, Context context) throws IOException, InterruptedException {
		
		try {
			this.reducer.reduce(key, values, context);
		}
		catch (Throwable t) {
			Service.end(jri);
			throw t;
		}
	}
	
	@Override
	protected void cleanup(Context context) throws IOException, InterruptedException {
		try {
			this.reducer.cleanup(context);
		}
		finally {
			Service.end(jri);
		}
	}
}
