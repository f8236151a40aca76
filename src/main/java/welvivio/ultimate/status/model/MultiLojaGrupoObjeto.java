/*
 * Holds one store group: its id, name and active flag, a separate permission record kept in
 * usuario, and the member stores as MultiLojaPermissoesObjeto entries.
 */
package welvivio.ultimate.status.model;

import java.util.ArrayList;
import java.util.List;

public class MultiLojaGrupoObjeto {

	private Integer idGrupo;
	private String nomeGrupo;
	private Boolean grupoAtivo;
	private MultiLojaPermissoesObjeto usuario;
	/**
	 * Starts as an empty list, so getLojas never returns null on a new object.
	 */
	private List<MultiLojaPermissoesObjeto> lojas = new ArrayList<>();
	
	public Integer getIdGrupo() {
		return idGrupo;
	}
	public void setIdGrupo(Integer idGrupo) {
		this.idGrupo = idGrupo;
	}
	public String getNomeGrupo() {
		return nomeGrupo;
	}
	public void setNomeGrupo(String nomeGrupo) {
		this.nomeGrupo = nomeGrupo;
	}
	public Boolean getGrupoAtivo() {
		return grupoAtivo;
	}
	public void setGrupoAtivo(Boolean grupoAtivo) {
		this.grupoAtivo = grupoAtivo;
	}
	public MultiLojaPermissoesObjeto getUsuario() {
		return usuario;
	}
	public void setUsuario(MultiLojaPermissoesObjeto usuario) {
		this.usuario = usuario;
	}
	public List<MultiLojaPermissoesObjeto> getLojas() {
		return lojas;
	}
	public void setLojas(List<MultiLojaPermissoesObjeto> lojas) {
		// A null argument is replaced by a new empty list. A non-null list is stored as given, so
		// later changes made to it by the caller show up here.
		this.lojas = lojas == null ? new ArrayList<>() : lojas;
	}
	
}
