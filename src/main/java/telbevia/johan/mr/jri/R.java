package telbevia.johan.mr.jri;

public class R {
	private String name;
	private String[] scripts;
	private String[] dependencies;
	
	public R(String name, String[] scripts, String[] dependencies) {
		this.name = name;
		this.scripts = scripts;
		this.dependencies = dependencies;
	}
	
	public String getName() {
		return name;
	}
	
	public String[] getScripts() {
		return scripts;
	}
	
	public String[] getDependencies() {
		return dependencies;
	}
}
