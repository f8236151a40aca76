/*
 * Carries the settings that SubProdutoService.buscarGrupos assembles: the group list, the
 * automatic-execution flag and the conversion type.
 */
package cadastro.configurarsubproduto.model;

import java.util.ArrayList;
import java.util.List;

public class ParametrosSubProduto {

    private boolean execultarAutomatico;
    private TipoConversao tipoConversao;
    /**
     * Starts as an empty list so addGrupo works without a prior setListaGrupo; the setter stores
     * the given list itself, so later adds and removes change the caller's list.
     */
    private List<Grupo> listaGrupo = new ArrayList<>();

    public boolean isExecultarAutomatico() {
        return execultarAutomatico;
    }

    public void setExecultarAutomatico(boolean execultarAutomatico) {
        this.execultarAutomatico = execultarAutomatico;
    }

    public TipoConversao getTipoConversao() {
        return tipoConversao;
    }

    public void setTipoConversao(TipoConversao tipoConversao) {
        this.tipoConversao = tipoConversao;
    }

    public List<Grupo> getListaGrupo() {
        return listaGrupo;
    }

    public void setListaGrupo(List<Grupo> listaGrupo) {
        this.listaGrupo = listaGrupo;
    }

    public void addGrupo(Grupo grupo) {
        listaGrupo.add(grupo);
    }

    public void remove(Grupo grupo) {
        listaGrupo.remove(grupo);
    }
}
