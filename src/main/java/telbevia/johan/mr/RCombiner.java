/*
 * Inherits reduce and cleanup from RReducer and overrides only setup, so the shared reducer field
 * holds a JRI Combiner and not a Reducer.
 */
package telbevia.johan.mr;

import telbevia.johan.mr.jri.Service;

import java.io.IOException;

import org.apache.hadoop.io.Writable;

/**
 * The wrapper of JRI's Combiner class
 *
 */
public class RCombiner<KEYIN extends Writable, VALUEIN extends Writable, KEYOUT extends Writable, VALUEOUT extends Writable> 
	extends RReducer<KEYIN, VALUEIN, KEYOUT, VALUEOUT> {
	
	@Override
	protected void setup(Context context) throws IOException, InterruptedException {

		this.jri = Service.start();
		try {
			this.reducer = jri.new Combiner<KEYIN, VALUEIN, KEYOUT, VALUEOUT>();
			this.reducer.setup(context);
		}
		catch(Throwable t) {
			Service.end(jri);
			throw t;
		}
	}
}
