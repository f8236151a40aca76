/*
 * Passes inventory report requests straight to RelatorioInventarioDao and returns its results
 * unchanged. The DAO methods used here open their own connection and turn SQLException into an
 * empty list, a single space or an empty report, so callers of this service never see database
 * exceptions.
 */
package relatorio.inventariorel.service;

import java.util.List;

import relatorio.inventariorel.dao.RelatorioInventarioDao;
import relatorio.inventariorel.model.RelatorioInventarioTotalObjeto;

public class RelatorioInventarioService {
    private final RelatorioInventarioDao dao;

    public RelatorioInventarioService() {
        this(new RelatorioInventarioDao());
    }

    /**
     * Package-private so a different DAO instance can be supplied from the same package.
     */
    RelatorioInventarioService(RelatorioInventarioDao dao) {
        this.dao = dao;
    }

    public List<String> carregarFornecedorPJ() {
        return dao.carregarFornecedorPJ();
    }

    public List<String> carregarCategoria() {
        return dao.carregarCategoria();
    }

    public String carregarCategoriaPorCategoria(String categoria) {
        return dao.carregarCategoriaPorCategoria(categoria);
    }

    public String carregarFornecedorPjPorFantasia(String fantasia) {
        return dao.carregarFornecedorPjPorFantasia(fantasia);
    }

    public RelatorioInventarioTotalObjeto carregarInventario(final String negativo, final String semControle,
            final String vinculo, final String inativo, final String filtro, String orderBy) {
        return dao.carregarInventario(negativo, semControle, vinculo, inativo, filtro, orderBy);
    }
}
