/*
 * Exposes category lookups and entry stock report queries for items and invoices, each forwarded
 * unchanged to one DAO, so results and failures are the DAO's.
 */
package relatorio.entradaestoque.service;

import java.util.List;

import relatorio.entradaestoque.dao.RelatorioObdeViaDao;
import relatorio.entradaestoque.model.RelatorioEntradaEstoqueObjeto;

public class RelatorioObdeViaService {

    private final RelatorioObdeViaDao dao;

    public RelatorioObdeViaService() {
        this(new RelatorioObdeViaDao());
    }

    /**
     * Package-private so code in the same package can pass its own DAO; the public constructor
     * builds a default one.
     */
    RelatorioObdeViaService(RelatorioObdeViaDao dao) {
        this.dao = dao;
    }

    public List<String> carregarCategoria(){
        return dao.carregarCategoria();
    }

    public String carregarIdCategoria(String categoria){
        return dao.carregarIdCategoria(categoria);
    }

    public List<RelatorioEntradaEstoqueObjeto> carregarItensEntrada(String dataInicial, String dataFinal, String filtro){
        return dao.carregarItensEntrada(dataInicial, dataFinal, filtro);
    }

    public List<RelatorioEntradaEstoqueObjeto> carregarNotasEntrada(String dataInicial, String dataFinal, String filtro){
        return dao.carregarNotasEntrada(dataInicial, dataFinal, filtro);
    }
}
