package telbevia.johan.mr.jri;

public class Service {

	public static JRI start() {
		return new JRI();
	}
	
	/**
	 * Pass the JRI returned by start; this closes it, and the R engine stays running for the next
	 * start in this JVM.
	 */
	public static void end(JRI jri) {
		jri.close();
	}
	
}
