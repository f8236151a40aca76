/*
 * Mutable pair of an integer id and a text label. Its toString returns the label alone, so text
 * rendering of the object shows just that label.
 */
package cadastro.cadastroProduto.model;

public class TipoMed {

	private Integer idTipoMed;
	private String tipoMed;
	
	
	public TipoMed(Integer idTipoMed, String tipoMed) {
		super();
		this.idTipoMed = idTipoMed;
		this.tipoMed = tipoMed;
	}
	public Integer getIdTipoMed() {
		return idTipoMed;
	}
	public void setIdTipoMed(Integer idTipoMed) {
		this.idTipoMed = idTipoMed;
	}
	public String getTipoMed() {
		return tipoMed;
	}
	public void setTipoMed(String tipoMed) {
		this.tipoMed = tipoMed;
	}
	
	@Override
	public String toString() {
		// Returns null when the label is null.
		return tipoMed;
	}
	
	
}
