/*
 * Mutable pair of an integer id and a text label. Its toString returns only the label, so any code
 * that renders the object as text shows the label and never the id.
 */
package cadastro.cadastroProduto.model;

public class ClasseTerap {

	private Integer idClasseTerap;
	private String classeTerap;
	
	
	public ClasseTerap(Integer idClasseTerap, String classeTerap) {
		super();
		this.idClasseTerap = idClasseTerap;
		this.classeTerap = classeTerap;
	}
	public Integer getIdClasseTerap() {
		return idClasseTerap;
	}
	public void setIdClasseTerap(Integer idClasseTerap) {
		this.idClasseTerap = idClasseTerap;
	}
	public String getClasseTerap() {
		return classeTerap;
	}
	public void setClasseTerap(String classeTerap) {
		this.classeTerap = classeTerap;
	}
	
	@Override
	public String toString() {
		// Returns null when the label is null.
		return classeTerap;
	}
	
	
	
	
}
