/*
 * Thin service layer over RelatorioFatPorItensDao for the items revenue report: every public
 * method forwards its arguments to the identically named DAO method and returns the result
 * untouched, adding no validation, caching or conversion. It loads lookup lists of employees,
 * categories and suppliers, a supplier string looked up by fantasia, the report totals and
 * per-item details for string date bounds and a filter, and the issuer data.
 */
package relatorio.mragemcontribuicao.service;

import java.util.List;

import relatorio.mragemcontribuicao.dao.RelatorioFatPorItensDao;
import relatorio.mragemcontribuicao.model.CategoriaMar;
import relatorio.mragemcontribuicao.model.FornecedorMar;
import relatorio.mragemcontribuicao.model.FuncionarioMar;
import relatorio.mragemcontribuicao.model.RelatorioFatPorItensDetalhesObjeto;
import relatorio.mragemcontribuicao.model.RelatorioFatPorItensTotalObjeto;
import relatorio.objeto.EmitObjeto;

public class RelatorioFatPorItensService {
    private final RelatorioFatPorItensDao dao;

    public RelatorioFatPorItensService() {
        this(new RelatorioFatPorItensDao());
    }

    /**
     * Package-private constructor lets same-package code supply its own DAO; the public no-arg
     * constructor delegates here with a new instance.
     */
    RelatorioFatPorItensService(RelatorioFatPorItensDao dao) {
        this.dao = dao;
    }

    public List<FuncionarioMar> carregarFuncionarioPorNome() {
        return dao.carregarFuncionarioPorNome();
    }

    public String carregarFornecedorPJPorFantasia(String fantasia){
        return dao.carregarFornecedorPJPorFantasia(fantasia);
    }

    public List<CategoriaMar> carregarCategoria() {
        return dao.carregarCategoria();
    }

    public List<FuncionarioMar> carregarFuncionario() {
        return dao.carregarFuncionario();
    }

    public List<FornecedorMar> carregarFornecedorPJ() {
        return dao.carregarFornecedorPJ();
    }

    public List<RelatorioFatPorItensDetalhesObjeto> carregarEstoqueDetalhes(String dataInicial, String dataFinal, String codBarra, String filtro) {
        return dao.carregarEstoqueDetalhes( dataInicial, dataFinal, codBarra,filtro);
    }

    public RelatorioFatPorItensTotalObjeto carregarEstoque(String dataInicial,String dataFinal,String filtro){
        return dao.carregarEstoque(dataInicial,dataFinal,filtro);
    }

    public EmitObjeto carregarEmitente(){
        return dao.carregarEmitente();
    }

}
